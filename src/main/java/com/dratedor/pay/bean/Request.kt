/*
 * Bundles a pay call's activity, order and result callback, along with the server order id and
 * response that are filled in later.
 */
package com.dratedor.pay.bean

data class Request(
    var activity: WeakReferenceActivity,
    var orderRequest: OrderRequest,
    var onResult: ((PayResult) -> Unit)? = null,
) {

    var serverOrderId: String? = null

    var orderResponse: OrderResponse? = null

    /**
     * 获取客户端订单id
     */
    val clientOrderId: String
        get() = orderRequest.clientOrderId
}

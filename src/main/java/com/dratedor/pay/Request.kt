package com.dratedor.pay

data class Request(
    var activity: WeakReferenceActivity,
    var orderRequest: OrderRequest,
    var onResult: ((PayResult) -> Unit)? = null,
) {

    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it.
     */
    var serverOrderId: String? = null

    /**
     * 获取客户端订单id
     */
    val clientOrderId: String
        get() = orderRequest.order
}

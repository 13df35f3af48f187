/*
 * Order reply holding a payment, a server order id and a nested url, all nullable.
 */
package com.dratedor.pay.bean

data class OrderResponse(
    var payment: Payment? = null,
    var serverOrderId: String? = null,
    var data: OrderResponseData? = null
) {
    data class OrderResponseData(
        var url: String? = null
    )
}

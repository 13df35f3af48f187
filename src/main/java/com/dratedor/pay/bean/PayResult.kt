/*
 * Payment outcome: a required status, optional code and message details, a payment and the order
 * ids.
 */
package com.dratedor.pay.bean

data class PayResult(
    var payStatus: Int,
    var details: Details? = null,
    var payment: Payment? = null,
    var clientOrderId: String? = null,
    var serverOrderId: String? = null
) {
    data class Details(
        var code: Int = 0,
        var msg: String? = null
    )
}

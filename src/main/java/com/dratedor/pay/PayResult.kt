/*
 * Holds the result reported to callers: a status, optional code and msg details, and client and
 * server order ids.
 */
package com.dratedor.pay

data class PayResult(
    var payStatus: Int,
    var details: Details? = null,
    var payType: String? = null,
    var clientOrderId: String? = null,
    var serverOrderId: String? = null,
) {

    data class Details(
        var code: Int = 0,
        var msg: String? = null,
    )
}

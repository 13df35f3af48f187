package com.dratedor.pay.bean

/**
 * A payment order of the client: extras go to the server as passback.
 */
data class OrderRequest(
    var clientOrderId: String,
    var payment: Payment,
    var product: Product,
    var user: User? = null,
    var extras: String? = null
)

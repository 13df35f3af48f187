/*
 * Holds the server reply to an order request, with every field nullable and defaulting to null.
 */
package com.dratedor.pay

data class OrderResponse(var payType: String? = null, var orderSN: String? = null, var data: OrderResponseData? = null) {
    data class OrderResponseData(var url: String? = null)
}

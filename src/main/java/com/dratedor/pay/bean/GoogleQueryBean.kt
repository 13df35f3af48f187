/*
 * Product id, price text, micros and currency code, defaulting to empty or zero.
 */
package com.dratedor.pay.bean

data class GoogleQueryBean(
    var productId: String = "",
    var price: String = "",
    var micros: Long = 0L,
    var currencyCode: String = ""
)

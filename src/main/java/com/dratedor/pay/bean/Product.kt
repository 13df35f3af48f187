package com.dratedor.pay.bean

/**
 * id is sent as the subject and price as the money; googleProductType is "inapp" or "subs".
 */
data class Product(
    var id: String,
    var price: String,
    var type: String? = null,
    var currency: String? = null,
    var googleProductType: String? = null
)

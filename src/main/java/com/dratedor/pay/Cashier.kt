package com.dratedor.pay

data class Cashier(
    var payType: String? = null,
    var name: String? = null
)

/*
 * Pairs a pay type with a name; both default to null.
 */
package com.dratedor.pay.bean

data class Cashier(
    var payType: String? = null,
    var name: String? = null
)

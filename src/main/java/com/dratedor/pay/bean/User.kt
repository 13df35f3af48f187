/*
 * Optional user id and name that an OrderRequest may carry.
 */
package com.dratedor.pay.bean

data class User(
    var id: String? = null,
    var name: String? = null
)

/*
 * Generic response wrapper pairing a code and message with optional data.
 */
package com.dratedor.pay.base

data class BaseResponse<T>(
    var code: Int,
    var msg: String?,
    var data: T?
)

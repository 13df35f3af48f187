@file:JvmName("PayResultKt")

package com.dratedor.pay

/**
 * Copies only code and msg; the response data is dropped.
 */
fun BaseResponse<*>.getAsPayResultDetails(): PayResult.Details {
    return PayResult.Details(code, msg)
}

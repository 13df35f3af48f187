/*
 * Converts any BaseResponse into pay result details, keeping only its code and msg.
 */
@file:JvmName("PayResultKt")

package com.dratedor.pay.bean

import com.dratedor.pay.base.BaseResponse

val BaseResponse<*>.asPayResultDetails: PayResult.Details
    get() = PayResult.Details(code, msg)

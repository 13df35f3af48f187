package com.dratedor.pay

val <T> BaseResponse<T>.ok: Boolean get() = code == 0

package com.dratedor.pay

data class BaseResponse<T>(
    var code: Int,
    var msg: String?,
    var data: T?
)

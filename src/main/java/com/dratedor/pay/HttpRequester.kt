/*
 * Wraps a payment backend's HTTP endpoints: each call builds a JSON body, encrypts it with the
 * shared AESEncryptor, posts it through HttpUtils with freshly built headers, and decrypts the
 * string in the response's data field before parsing it. cashier and order turn exceptions into an
 * empty list or an error response instead of throwing. consume falls back to a verification
 * endpoint when the notify call does not end with code 200. event is fire-and-forget on an IO
 * coroutine, and every call of one instance uses the host chosen by env.
 */
package com.dratedor.pay

import android.util.Log
import com.android.billingclient.api.Purchase
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class HttpRequester(
    private val appId: String,
    private val androidId: String,
    iv: String,
    key: String,
    private val env: String
) {
    /**
     * Built once per instance from iv and key and reused for every request body and response
     * payload, so the backend must use the same iv and key.
     */
    private val aesEncryptor = AESEncryptor(iv, key)

    /**
     * Any env other than exactly "dev", including an empty or differently cased value, selects the
     * production host. Both hosts end with a slash, so endpoint paths are appended without one.
     */
    private val host get() = if (env == "dev") "https://devapi.payservice.example/" else "https://api.payservice.example/"

    /**
     * A getter rather than a stored map, so each request gets a new random TraceId while the other
     * headers stay fixed.
     */
    private val requestHeaders: Map<String, String>
        get() = mapOf(
            "AppId" to appId,
            "OS" to "Android",
            "DeviceId" to androidId,
            "TraceId" to UUID.randomUUID().toString(),
            "VersionCode" to "2",
            "VersionName" to "1.1.0"
        )

    /**
     * Returns whatever cashier entries could be parsed. A non-200 code, a missing list or any
     * thrown exception yields an empty or partial list, never an error.
     */
    suspend fun cashier(): List<Cashier> {
        val list = mutableListOf<Cashier>()

        try {
            val response =
                HttpUtils.post("${host}v1/cashier", requestHeaders) as BaseResponse<*>

            Log.d("DrateDorPay", "HttpRequester_cashier response = $response")

            if (response.code != 200) {
                return list
            }

            // If the payload is null, the empty string is parsed instead. JSONObject then throws,
            // and the outer catch returns the empty list.
            val encryptData = response.data as String?
            val decryptData = encryptData?.let { aesEncryptor.decrypt(it) } ?: ""

            Log.d("DrateDorPay", "HttpRequester_cashier decrypt = $decryptData")

            val result = JSONObject(decryptData)
            // A missing or non-array "list" counts as no entries rather than as a failure.
            val arrayCashier = try {
                result.getJSONArray("list")
            } catch (e: Exception) {
                null
            }
            if (arrayCashier == null) {
                return list
            }

            // Elements that are not objects are skipped. Inside an object, a missing payType or
            // name becomes null, so a Cashier is still added. For example, [{"payType":"a"}, 5]
            // yields one Cashier with a null name.
            for (index in 0 until arrayCashier.length()) {
                val objCashier = try {
                    arrayCashier.getJSONObject(index)
                } catch (e: Exception) {
                    null
                }

                if (objCashier != null) {
                    val cashier = Cashier(
                        try {
                            objCashier.getString("payType")
                        } catch (e: Exception) {
                            null
                        },
                        try {
                            objCashier.getString("name")
                        } catch (e: Exception) {
                            null
                        }
                    )
                    list.add(cashier)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return list
    }

    /**
     * Always returns a response. code stays -1 only if the request itself fails; otherwise code
     * and msg mirror the server even when data is left null.
     */
    suspend fun order(request: OrderRequest): BaseResponse<OrderResponse> {
        val response = BaseResponse<OrderResponse>(code = -1, msg = null, data = null)

        try {
            // 请求接口
            val requestStr = JSONObject().apply {
                put("order", request.order)
                put("payType", request.payType)
                put("subject", request.subject)
                put("currency", request.currency)
                put("money", request.money)
                put("productType", request.productType)
                put("userId", request.userId)
                put("username", request.username)
                put("details", request.details)
            }.toString()

            // A null result from encrypt sends an empty body instead of stopping the call.
            val encryptStr = aesEncryptor.encrypt(requestStr) ?: ""

            val result =
                HttpUtils.post("${host}v1/order/create", requestHeaders, encryptStr) as BaseResponse<*>

            // Copied before the code check so the caller also sees the server's code and message
            // on failure.
            response.code = result.code
            response.msg = result.msg

            Log.d("DrateDorPay", "HttpRequester_order response = $result")

            if (result.code != 200) {
                return response
            }

            val encryptData = result.data as String?
            val decryptData = encryptData?.let { aesEncryptor.decrypt(it) } ?: ""

            Log.d("DrateDorPay", "HttpRequester_order decrypt = $decryptData")

            val obj = JSONObject(decryptData)
            val payType = try {
                obj.getString("payType")
            } catch (e: Exception) {
                null
            }
            val orderSN = try {
                obj.getString("orderSN")
            } catch (e: Exception) {
                null
            }
            // Without an order number the response keeps the server's 200 code but has null data,
            // so callers must check data as well as code.
            if (orderSN.isNullOrEmpty()) {
                return response
            }

            val dataObj = try {
                obj.getJSONObject("data")
            } catch (e: Exception) {
                null
            }
            // An absent data object gives null OrderResponseData. A present object with no url
            // gives one whose url is null.
            val data = if (dataObj == null) {
                null
            } else {
                OrderResponse.OrderResponseData().apply {
                    url = try {
                        dataObj.getString("url")
                    } catch (e: Exception) {
                        null
                    }
                }
            }

            response.data = OrderResponse(payType, orderSN, data)
        } catch (e: Exception) {
            e.printStackTrace()
            // The exception class and message replace msg. code keeps whatever was set before the
            // failure, which is -1 if the post itself threw.
            response.msg = "${e::class.java.name}: ${e.message}"
        }

        return response
    }

    /**
     * Reports a purchase to the backend and returns a PayResult prefilled with the caller's
     * payType and orderSN, so data is non-null even when both requests fail.
     */
    suspend fun consume(
        payType: String?, orderSN: String?, purchase: Purchase? = null
    ): BaseResponse<PayResult> {
        // payStatus starts at 2000 and is replaced only when the notify call returns 200; a
        // payload without payStatus sets it back to 2000.
        val response = BaseResponse(
            code = -1, msg = null, data = PayResult(
                payStatus = 2000,
                details = null,
                payType = payType,
                obfuscatedAccountId = purchase?.accountIdentifiers?.obfuscatedAccountId,
                orderSN = orderSN,
            )
        )

        // Built and encrypted before the try, so the same encrypted string can be resent unchanged
        // to the verification endpoint below.
        val requestStr = JSONObject().apply {
            put("payType", payType)
            put("orderSN", orderSN)
            // The purchase fields are nested under googlePurchase only when a purchase is given;
            // otherwise the body holds just payType and orderSN.
            purchase?.let {
                val obj = JSONObject().apply {
                    put("orderId", purchase.orderId)
                    put("packageName", purchase.packageName)
                    // Only the first product id of the purchase is sent.
                    put("productId", purchase.products.first())
                    put("purchaseTime", purchase.purchaseTime)
                    put("purchaseState", purchase.purchaseState)
                    put("purchaseToken", purchase.purchaseToken)
                    put(
                        "obfuscatedAccountId", purchase.accountIdentifiers?.obfuscatedAccountId
                    )
                    put(
                        "obfuscatedProfileId", purchase.accountIdentifiers?.obfuscatedProfileId
                    )
                    put("quantity", purchase.quantity)
                    put("acknowledged", purchase.isAcknowledged)
                }
                put("googlePurchase", obj)
            }
        }.toString()

        val encryptStr = aesEncryptor.encrypt(requestStr) ?: ""

        try {
            val result =
                HttpUtils.post("${host}v1/notify/android", requestHeaders, encryptStr) as BaseResponse<*>

            response.code = result.code
            response.msg = result.msg

            Log.d("DrateDorPay", "HttpRequester_consume response = $result")

            // On 200 the decrypted payload sets payStatus and details, and the method returns at
            // once. A details object without a code gives code 0.
            if (result.code == 200) {
                val encryptData = result.data as String?
                val decryptData = encryptData?.let { aesEncryptor.decrypt(it) } ?: ""

                Log.d("DrateDorPay", "HttpRequester_order decrypt = $decryptData")

                val obj = JSONObject(decryptData)
                val payStatus = try {
                    obj.getInt("payStatus")
                } catch (e: Exception) {
                    null
                }
                val dataObj = try {
                    obj.getJSONObject("details")
                } catch (e: Exception) {
                    null
                }
                val details = if (dataObj == null) {
                    null
                } else {
                    PayResult.Details().apply {
                        code = try {
                            dataObj.getInt("code")
                        } catch (e: Exception) {
                            0
                        }
                        msg = try {
                            dataObj.getString("msg")
                        } catch (e: Exception) {
                            null
                        }
                    }
                }

                response.data?.payStatus = payStatus ?: 2000
                response.data?.details = details

                return response
            } else {
                // A non-200 notify copies the server's code and message into details as well, then
                // control falls through to the verification call.
                response.data?.details = PayResult.Details().apply {
                    code = result.code
                    msg = result.msg
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            response.data?.details = PayResult.Details().apply {
                code = -1
                msg = "${e::class.java.name}: ${e.message}"
            }
        }

        if (response.code == 200) {  // 通知成功，直接退出
            return response
        }

        // 通知失败时调用服务端校验接口
        try {
            // Reached after a non-200 notify or an exception during it. Only this call's code and
            // msg are kept and its data is ignored, so details still describe the earlier notify
            // failure.
            val result = HttpUtils.post(
                "${host}v1/bill/verification-android", requestHeaders, encryptStr
            ) as BaseResponse<*>

            response.code = result.code
            response.msg = result.msg
            return response
        } catch (e: Exception) {
            e.printStackTrace()
            // If verification also throws, details describe this exception, while code stays at
            // the value left by the notify step.
            response.data?.details = PayResult.Details().apply {
                code = -1
                msg = "${e::class.java.name}: ${e.message}"
            }
        }

        return response
    }

    /**
     * Returns immediately. The post runs on an IO coroutine in a new MainScope and its result is
     * only logged, so callers get no success or failure signal.
     */
    fun event(event: BaseEvent) {
        MainScope().launch(Dispatchers.IO) {
            try {
                val requestStr = JSONObject().apply {
                    put("appSN", event.appSN)
                    put("mpsSN", event.mpsSN)
                    put("event", event.event)
                    put("desc", event.desc)
                    put("time", event.time)
                }.toString()

                val encryptStr = aesEncryptor.encrypt(requestStr) ?: ""

                val result =
                    HttpUtils.post("${host}v1/sdk/event", requestHeaders, encryptStr) as BaseResponse<*>

                Log.d("DrateDorPay", "HttpRequester_event response = $result")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}

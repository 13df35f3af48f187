/*
 * Builds request bodies for the payment backend (event log, feedback, order creation, purchase
 * notify, bill verification and error reports), sends them through Net and turns the replies into
 * BaseResponse objects. Order creation and purchase notify decrypt the reply's data with
 * DrateDorPay.aesEncryptor, then read each JSON field separately so that one bad field does not
 * fail the rest. reportOrder calls reportBill when the notify endpoint does not answer 200. No
 * state is shared between calls. Every URL except postError's is built from Net.host. log runs in
 * the background, and the other methods suspend until the server answers.
 */
package com.dratedor.pay.utils

import android.util.Log
import com.android.billingclient.api.Purchase
import com.dratedor.pay.DrateDorPay
import com.dratedor.pay.base.BaseEvent
import com.dratedor.pay.base.BaseResponse
import com.dratedor.pay.bean.OrderRequest
import com.dratedor.pay.bean.OrderResponse
import com.dratedor.pay.bean.PayResult
import com.dratedor.pay.bean.Payment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Has no fields. Each call builds its own request map or JSON and its own result object.
 */
internal class Requester {
    fun log(event: BaseEvent) {
        // Each call creates a new MainScope and moves the work to the IO dispatcher, so log
        // returns at once. The caller never sees the response or any exception, and failures are
        // only printed.
        MainScope().launch(Dispatchers.IO) {
            try {
                Log.d("DrateDorPay", "HttpRequester_event request = $event")
                // The client order id is sent under the key appSN and the server order id under
                // mpsSN.
                val requestData =
                    mapOf(
                        "appSN" to event.clientOrderId,
                        "mpsSN" to event.serverOrderId,
                        "event" to event.event,
                        "desc" to event.desc,
                        "time" to event.time,
                    )
                val url = "${Net.host}v1/sdk/event"
                val response =
                    Net.post(
                        url,
                        requestData,
                    )
                Log.d("DrateDorPay", "HttpRequester_event response = $response")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    suspend fun feedback(
        type: Int,
        content: String,
        userId: String? = null,
        userName: String? = null,
    ): BaseResponse<*> {
        // Any exception from building or posting becomes a BaseResponse with code -1 and the
        // exception message, so the caller always gets a response object.
        try {
            val requestData =
                mapOf(
                    "type" to type,
                    "content" to content,
                    "userId" to userId,
                    "userName" to userName,
                )
            val url = "${Net.host}v1/feedback"
            val response =
                Net.post(
                    url,
                    requestData,
                )
            Log.d("DrateDorPay", "HttpRequester_event response = $response")
            return response
        } catch (e: Exception) {
            e.printStackTrace()
            return BaseResponse(-1, e.message, null)
        }
    }

    suspend fun order(orderRequest: OrderRequest): BaseResponse<OrderResponse> {
        // Code -1 and null data remain only if an exception happens before Net.post returns. A
        // non-200 reply keeps the server's code and msg, with data null.
        val result = BaseResponse<OrderResponse>(-1, null, null)
        val url = "${Net.host}v2/order/create"
        Log.d("DrateDorPay", "HttpRequester_order request = $orderRequest")
        try {
            val json = JSONObject()
            // The client order id goes out under the key orderSN.
            json.put("orderSN", orderRequest.clientOrderId)
            json.put(
                "payment",
                JSONObject().also { p ->
                    p.put("payType", orderRequest.payment.type)
                    p.put("detail", orderRequest.payment.detail)
                    p.put("PCID", orderRequest.payment.pcid)
                },
            )
            json.put(
                "user",
                JSONObject().also { u ->
                    u.put("id", orderRequest.user?.id)
                    u.put("name", orderRequest.user?.name)
                },
            )
            json.put(
                "product",
                JSONObject().also { p ->
                    p.put("subject", orderRequest.product.id)
                    p.put("money", orderRequest.product.price)
                    p.put("type", orderRequest.product.type)
                    p.put("currency", orderRequest.product.currency)
                },
            )
            // A null extras leaves passback out of the request body.
            json.put(
                "passback",
                orderRequest.extras,
            )
            val response =
                Net.post(
                    url,
                    json.toString(),
                )
            result.code = response.code
            result.msg = response.msg
            Log.d("DrateDorPay", "HttpRequester_order response = $response")
            if (response.code == 200) {
                // If data is null or decrypt yields null, plainText is empty and JSONObject("")
                // throws. The outer catch then writes the url and the exception into msg, while
                // code keeps the server's value.
                val plainText = response.data?.let { DrateDorPay.aesEncryptor.decrypt(it) } ?: ""
                Log.d("DrateDorPay", "HttpRequester_order decrypt = $plainText")
                val responseData = JSONObject(plainText)
                // Each field is read with get and a cast inside its own try, so a missing key or a
                // value of another type becomes null. Example: decrypted
                // {"payment":{"payType":"card"},"mpsOrderSN":"M1"} gives Payment("card", null),
                // with title and icon null, mpsOrderSN "M1" and data null.
                val payment =
                    try {
                        responseData.get("payment") as JSONObject
                    } catch (e: Exception) {
                        null
                    }?.let { payment ->
                        val responsePayment =
                            Payment(
                                try {
                                    // A missing or non-string payType becomes an empty string
                                    // instead of null.
                                    payment.get("payType") as String
                                } catch (_: Exception) {
                                    null
                                } ?: "",
                                try {
                                    payment.get("detail") as String
                                } catch (_: Exception) {
                                    null
                                },
                            )
                        responsePayment.apply {
                            title =
                                try {
                                    payment.get("title") as String
                                } catch (_: Exception) {
                                    null
                                }
                            icon =
                                try {
                                    payment.get("icon") as String
                                } catch (_: Exception) {
                                    null
                                }
                        }
                    }
                val mpsOrderSN =
                    try {
                        responseData.get("mpsOrderSN") as String
                    } catch (_: Exception) {
                        null
                    }
                result.data =
                    OrderResponse(
                        payment,
                        mpsOrderSN,
                        try {
                            responseData.get("data") as JSONObject
                        } catch (e: Exception) {
                            null
                        }?.let {
                            // url is the only field copied from the nested data object.
                            val orderData = OrderResponse.OrderResponseData()
                            orderData.url =
                                try {
                                    it.get("url") as String
                                } catch (_: Exception) {
                                    null
                                }
                            orderData
                        },
                    )
            }
            return result
        } catch (e: Exception) {
            e.printStackTrace()
            // Example msg: the full URL, a space, then the exception class name, a colon and the
            // exception message.
            result.msg = "$url ${e.javaClass.name}: ${e.message}"
            return result
        }
    }

    suspend fun reportOrder(
        serverOrderId: String,
        purchase: Purchase? = null,
        message: String? = null,
    ): BaseResponse<PayResult> {
        // data starts as PayResult(PAY_STATUS_FAIL), so the null-safe writes below always land,
        // and PAY_STATUS_FAIL is the status when the server gives none.
        val result =
            BaseResponse<PayResult>(
                -1,
                null,
                PayResult(DrateDorPay.PAY_STATUS_FAIL),
            )
        val json = JSONObject()
        json.put("orderSN", serverOrderId)
        // Without a purchase, no googlePurchase object is sent, only orderSN and possibly
        // errorMessage.
        purchase?.let {
            val googlePurchase =
                JSONObject().also {
                    it.put("orderId", purchase.orderId)
                    it.put("packageName", purchase.packageName)
                    // Only the first product id is sent. An empty products list gives null, which
                    // drops the key.
                    it.put("productId", purchase.products.firstOrNull())
                    it.put("purchaseTime", purchase.purchaseTime)
                    it.put("purchaseState", purchase.purchaseState)
                    it.put("purchaseToken", purchase.purchaseToken)
                    it.put("obfuscatedAccountId", purchase.accountIdentifiers?.obfuscatedAccountId)
                    it.put("obfuscatedProfileId", purchase.accountIdentifiers?.obfuscatedProfileId)
                    it.put("quantity", purchase.quantity)
                    it.put("acknowledged", purchase.isAcknowledged)
                }
            json.put("googlePurchase", googlePurchase)
        }
        message?.let {
            json.put("errorMessage", message)
        }
        val url = "${Net.host}v1/notify/android"
        // Nothing in reportOrder catches exceptions, so failures from Net.post, from decryption or
        // from parsing an empty plainText reach the caller.
        val response =
            Net.post(
                url,
                json.toString(),
            )
        result.code = response.code
        result.msg = response.msg
        Log.d("DrateDorPay", "HttpRequester_consume response = $response")
        // Only a 200 reply is decrypted. Its payStatus and details overwrite the defaults in
        // result.data.
        if (response.code == 200) {
            val plainText = response.data?.let { DrateDorPay.aesEncryptor.decrypt(it) } ?: ""
            Log.d("DrateDorPay", "HttpRequester_consume decrypt = $plainText")
            val responseData = JSONObject(plainText)
            val payStatus = try {
                // The cast needs an Int. A value that org.json parsed as Long or Double falls back
                // to PAY_STATUS_FAIL.
                responseData.get("payStatus") as Int
            } catch (_: Exception) {
                null
            }
            val details = try {
                responseData.get("details") as JSONObject
            } catch (_: Exception) {
                null
            }?.let { detailsJson ->
                PayResult.Details().apply {
                    // Example: {"payStatus":1,"details":{"code":"7","msg":"ok"}} gives payStatus 1
                    // and Details with code 0, because the string "7" fails the Int cast, and msg
                    // "ok". A missing details object leaves details null.
                    code = try {
                        detailsJson.get("code") as Int
                    } catch (_: Exception) {
                        null
                    } ?: 0
                    msg = try {
                        detailsJson.get("msg") as String
                    } catch (_: Exception) {
                        null
                    }
                }
            }
            result.data?.payStatus = payStatus ?: DrateDorPay.PAY_STATUS_FAIL
            result.data?.details = details
        } else {
            Log.d("DrateDorPay", "v1/notify/android error need report bill")
            // On a non-200 reply, details hold the server's code and msg, and payStatus stays
            // PAY_STATUS_FAIL.
            result.data?.details = PayResult.Details(
                response.code,
                response.msg
            )
            // Falls back to the bill verification endpoint with the same arguments. Its result is
            // discarded, and result still reflects the notify response.
            reportBill(serverOrderId, purchase, message)
        }
        return result
    }

    /**
     * Same payload as reportOrder, but the JSON is encrypted and sent through postN. Only code and
     * msg are returned, and data stays PayResult(PAY_STATUS_FAIL).
     */
    internal suspend fun reportBill(
        serverOrderId: String,
        purchase: Purchase? = null,
        message: String? = null,
    ): BaseResponse<PayResult> {
        val result =
            BaseResponse<PayResult>(
                -1,
                null,
                PayResult(DrateDorPay.PAY_STATUS_FAIL),
            )
        val json = JSONObject()
        json.put("orderSN", serverOrderId)
        // The googlePurchase object here is built field for field like reportOrder's, so a change
        // to one payload needs the same change in the other.
        purchase?.let {
            val googlePurchase =
                JSONObject().also {
                    it.put("orderId", purchase.orderId)
                    it.put("packageName", purchase.packageName)
                    it.put("productId", purchase.products.firstOrNull())
                    it.put("purchaseTime", purchase.purchaseTime)
                    it.put("purchaseState", purchase.purchaseState)
                    it.put("purchaseToken", purchase.purchaseToken)
                    it.put("obfuscatedAccountId", purchase.accountIdentifiers?.obfuscatedAccountId)
                    it.put("obfuscatedProfileId", purchase.accountIdentifiers?.obfuscatedProfileId)
                    it.put("quantity", purchase.quantity)
                    it.put("acknowledged", purchase.isAcknowledged)
                }
            json.put("googlePurchase", googlePurchase)
        }
        message?.let {
            json.put("errorMessage", message)
        }
        val requestJson = json.toString()
        Log.d("DrateDorPay", "v1/bill/verification-android json = $requestJson")
        // When encrypt returns null, the body is an empty string and the request is still sent.
        val requestData = DrateDorPay.aesEncryptor.encrypt(requestJson) ?: ""
        Log.d("DrateDorPay", "v1/bill/verification-android started")
        val requestUrl = "${Net.host}v1/bill/verification-android"
        // No exception is caught here, so a failure also escapes from reportOrder's fallback call.
        val response =
            Net.postN(
                requestUrl,
                requestData,
            )
        Log.d("DrateDorPay", "v1/bill/verification-android response = $response")
        // result.data is never touched, so callers read only code and msg.
        result.code = response.code
        result.msg = response.msg
        return result
    }

    suspend fun reportError(
        serverOrderId: String,
        message: String? = null,
    ): BaseResponse<PayResult> {
        val result =
            BaseResponse<PayResult>(
                -1,
                null,
                PayResult(DrateDorPay.PAY_STATUS_FAIL),
            )
        // Sends only orderSN and errorMessage as a plain map through Net.post to the same
        // verification endpoint that reportBill uses, without encryption. Data always stays
        // PAY_STATUS_FAIL.
        val requestData =
            mapOf(
                "orderSN" to serverOrderId,
                "errorMessage" to message,
            )
        val url =
            "${Net.host}v1/bill/verification-android"
        val response =
            Net.post(
                url,
                requestData,
            )
        // Any exception from Net.post reaches the caller, because reportError has no catch.
        result.code = response.code
        result.msg = response.msg
        return result
    }

    internal suspend fun postError(
        event: String = "",
        message: String = "",
        req: String = "",
        res: String = "",
        desc: String = "",
    ): BaseResponse<String> {
        // An absolute URL, independent of Net.host, whose base the system property dratedor.pay.log
        // may replace. Every field defaults to an empty string.
        val url = (System.getProperty("dratedor.pay.log") ?: "https://log.pay-events.example/") + "event/pay_error"
        // The server response is returned unchanged, with no logging or exception handling.
        return Net.post(
            url,
            mapOf(
                "event" to event,
                "message" to message,
                "req" to req,
                "res" to res,
                "desc" to desc,
            ),
        )
    }

}

/*
 * Sends requests to a payment service and parses its replies. Each request body is built as JSON,
 * AES-encrypted with the key and IV given to the constructor, and posted through HttpUtils with a
 * freshly built header map. Encrypted reply data is decrypted and read field by field. The env
 * value picks the host, and only the exact string "dev" selects the dev host. event runs on its
 * own coroutine and returns at once, while feedback, cashier and order suspend the caller. Errors
 * are caught and logged, so callers get a code -1 response or an empty list instead of an
 * exception.
 */
package com.dratedor.pay.utils

import android.util.Log
import com.dratedor.pay.base.BaseEvent
import com.dratedor.pay.base.BaseResponse
import com.dratedor.pay.bean.Cashier
import com.dratedor.pay.bean.OrderRequest
import com.dratedor.pay.bean.OrderResponse
import com.dratedor.pay.bean.Payment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

/**
 * iv and key go only to the encryptor and are not kept as fields, while appId and androidId end up
 * in every header map.
 */
class HttpRequester(
    private val appId: String,
    private val androidId: String,
    iv: String,
    key: String,
    private val env: String
) {
    private val aesEncryptor: AESEncryptor = AESEncryptor(iv, key)

    /**
     * Recomputed on each access, and the comparison is case-sensitive, so "Dev" or "debug" both go
     * to the production host.
     */
    private val host: String
        get() = if ("dev" == env)
            "https://devapi.pay-service.example/"
        else
            "https://api.pay-service.example/"

    /**
     * A new map is built on every access, so each request carries its own TraceId, and
     * LinkedHashMap keeps the headers in insertion order.
     */
    private val requestHeaders: Map<String, String>
        get() {
            val headers = LinkedHashMap<String, String>()

            headers["AppId"] = appId
            headers["OS"] = "Android"
            headers["DeviceId"] = androidId
            headers["TraceId"] = UUID.randomUUID().toString()
            // The version values are fixed here and are not read from the installed package.
            headers["VersionCode"] = "14"
            headers["VersionName"] = "1.3.0"

            headers["Model"] = SystemUtils.getModel()
            headers["Brand"] = SystemUtils.getBrand()
            headers["Release"] = SystemUtils.getRelease()
            headers["Language"] = SystemUtils.getSystemLanguage()

            return headers
        }

    /**
     * Fire-and-forget: the caller cannot await the post or learn whether it worked, and the
     * response is only logged.
     */
    fun event(event: BaseEvent) {
        MainScope().launch(Dispatchers.IO) {
            try {
                Log.d("DrateDorPay", "HttpRequester_event request = $event")

                val eventJSONObject = JSONObject()
                // Android's JSONObject.put with a null value drops the key, so a null order id or
                // desc is left out of the body rather than sent as null.
                eventJSONObject.put("appSN", event.clientOrderId)
                eventJSONObject.put("mpsSN", event.serverOrderId)
                eventJSONObject.put("event", event.event)
                eventJSONObject.put("desc", event.desc)
                eventJSONObject.put("time", event.time)

                val content: String = eventJSONObject.toString()
                // If encryption yields null, an empty body is posted rather than the call failing.
                val encryptedContent = aesEncryptor.encrypt(content).orEmpty()
                val response: BaseResponse<Unit> =
                    HttpUtils.post(host + "v1/sdk/event", requestHeaders, encryptedContent)

                Log.d("DrateDorPay", "HttpRequester_event response = $response")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * On success the HttpUtils response is returned as is, and any exception ends in the fallback
     * response with code -1 after the catch.
     */
    suspend fun  feedback(type: Int, content: String, userId: String? = null, userName: String? = null): BaseResponse<*> {
        try {
            val feedbackJSONObject = JSONObject()
            feedbackJSONObject.put("type", type)
            feedbackJSONObject.put("content", content)
            // A null userId or userName drops that key, so anonymous feedback carries only type
            // and content.
            feedbackJSONObject.put("userId", userId)
            feedbackJSONObject.put("userName", userName)
            val content: String = feedbackJSONObject.toString()

            println("=" +content)

            val encryptedContent = aesEncryptor.encrypt(content).orEmpty()
            println("=" +encryptedContent)

            val response: BaseResponse<Unit> =
                HttpUtils.post(host + "v1/feedback", requestHeaders, encryptedContent)

            Log.d("DrateDorPay", "HttpRequester_event response = $response")

            return response
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return BaseResponse<Unit>(-1, null, null)
    }

    /**
     * The request has no body. A reply is parsed only when its code is 200, and any other code
     * gives an empty list.
     */
    suspend fun cashier(): List<Cashier> {
        val cashiers: MutableList<Cashier> = mutableListOf<Cashier>()
        try {
            val response: BaseResponse<String> =
                HttpUtils.post(host + "v1/cashier", requestHeaders)
            Log.d("DrateDorPay", "HttpRequester_cashier response = $response")
            if (response.code == 200) {
                // Null data becomes an empty string, and JSONObject("") then throws, which is
                // caught and returns the empty list.
                var responseData = response.data?.let { aesEncryptor.decrypt(it) }.orEmpty()
                Log.d("DrateDorPay", "HttpRequester_cashier decrypt = $responseData")

                val cashierResponseJSONObject = JSONObject(responseData)
                // optJSONArray gives null when "list" is missing or is not an array, and both
                // cases give an empty list.
                val cashierList = cashierResponseJSONObject.optJSONArray("list")

                if (null != cashierList) {
                    for (index in 0 until cashierList.length()) {
                        val cashierResponseJSONObject =
                            cashierList.optJSONObject(index)

                        if (null != cashierResponseJSONObject) {
                            // Missing or non-string fields are read as null
                            val payType = try {
                                // get throws when the key is missing, and the cast throws for
                                // non-strings, so a numeric payType of 3 becomes null, not "3".
                                cashierResponseJSONObject.get("payType") as String
                            } catch (e: Exception) {
                                null
                            }
                            val name = try {
                                cashierResponseJSONObject.get("name") as String
                            } catch (e: Exception) {
                                null
                            }

                            cashiers.add(Cashier(payType, name))
                        }
                    }
                }
            }

        } catch (e: Exception) {
            // A failure partway through the loop still returns the cashiers added before it.
            e.printStackTrace()
        }
        return cashiers
    }

    /**
     * The server's code and msg are copied before parsing, so a non-200 reply returns them with
     * null data.
     */
    suspend fun order(orderRequest: OrderRequest): BaseResponse<OrderResponse> {
        val orderResponse = BaseResponse<OrderResponse>(-1, null, null)

        val url = host + "v2/order/create"

        Log.d("DrateDorPay", "HttpRequester_order request = $orderRequest")

        try {
            val orderRequestJSONObject = JSONObject()
            // The field names change on the wire: clientOrderId is sent as orderSN, product.id as
            // subject and price as money.
            orderRequestJSONObject.put("orderSN", orderRequest.clientOrderId)

                val paymentJSONObject = JSONObject()
                paymentJSONObject.put("payType", orderRequest.payment.type)
                paymentJSONObject.put("detail", orderRequest.payment.detail)
                paymentJSONObject.put("PCID", orderRequest.payment.pcid)
            orderRequestJSONObject.put("payment", paymentJSONObject)

                val userJSONObject = JSONObject()
                // With no user both keys are dropped, but an empty "user" object is still sent.
                userJSONObject.put("id", orderRequest.user?.id)
                userJSONObject.put("name", orderRequest.user?.name)
            orderRequestJSONObject.put("user", userJSONObject)

                val productJSONObject = JSONObject()
                productJSONObject.put("subject", orderRequest.product.id)
                productJSONObject.put("money", orderRequest.product.price)
                productJSONObject.put("type", orderRequest.product.type)
                productJSONObject.put("currency", orderRequest.product.currency)
            orderRequestJSONObject.put("product", productJSONObject)

            // Null extras drop the passback key.
            orderRequestJSONObject.put("passback", orderRequest.extras)

            val content: String = orderRequestJSONObject.toString()
            val encryptedContent = aesEncryptor.encrypt(content).orEmpty()
            val response: BaseResponse<String> =
                HttpUtils.post(url, requestHeaders, encryptedContent)
            orderResponse.code = response.code
            orderResponse.msg = response.msg
            Log.d("DrateDorPay", "HttpRequester_order response = $response")

            if (response.code == 200) {
                var responseData = response.data?.let { aesEncryptor.decrypt(it) }.orEmpty()
                Log.d("DrateDorPay", "HttpRequester_order decrypt = $responseData")

                val orderResponseJSONObject = JSONObject(responseData)

                val paymentResponseJSONObject =
                    orderResponseJSONObject.optJSONObject("payment")

                var paymentResponse: Payment? = null

                if (null != paymentResponseJSONObject) {
                    // Missing or non-string fields are read as null
                    val payType = try {
                        paymentResponseJSONObject.get("payType") as String
                    } catch (e: Exception) {
                        // payType falls back to an empty string, while detail, title and icon stay
                        // null.
                        null
                    } ?: ""
                    val detail = try {
                        paymentResponseJSONObject.get("detail") as String
                    } catch (e: Exception) {
                        null
                    }
                    val title = try {
                        paymentResponseJSONObject.get("title") as String
                    } catch (e: Exception) {
                        null
                    }
                    val icon = try {
                        paymentResponseJSONObject.get("icon") as String
                    } catch (e: Exception) {
                        null
                    }

                    // A Payment exists only when the reply holds a "payment" object, and otherwise
                    // the response's payment is null.
                    paymentResponse = Payment(payType, detail)
                    paymentResponse.title = title
                    paymentResponse.icon = icon
                }

                val serverOrderId = try {
                    orderResponseJSONObject.get("mpsOrderSN") as String
                } catch (e: Exception) {
                    null
                }
                val dataResponseJSONObject =
                    orderResponseJSONObject.optJSONObject("data")

                var dataResponse: OrderResponse.OrderResponseData? = null
                if (null != dataResponseJSONObject) {
                    // A data object is created whenever "data" is present, even if its url is
                    // missing.
                    dataResponse = OrderResponse.OrderResponseData()
                    dataResponse.url = try {
                        dataResponseJSONObject.get("url") as String
                    } catch (e: Exception) {
                        null
                    }
                }

                // Set on every parsed 200 reply, even when every field inside came back null.
                orderResponse.data = OrderResponse(
                    payment = paymentResponse,
                    serverOrderId = serverOrderId,
                    data = dataResponse
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Only msg is replaced. code stays -1 if the failure came before the post, or keeps
            // the server's code, such as 200, if decrypting or parsing failed.
            orderResponse.msg = url + " " + e.javaClass.name + ": " + e.message
        }

        return orderResponse
    }
}

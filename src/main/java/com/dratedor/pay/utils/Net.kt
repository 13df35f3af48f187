/*
 * Sends POST requests through one shared OkHttp client and maps the JSON reply into BaseResponse.
 * init must run first, because host and getRequestHeaders read lateinit fields that throw
 * UninitializedPropertyAccessException until it has set them. Both post overloads encrypt the body
 * with DrateDorPay.aesEncryptor, and postN sends the string as given. All three attach the same
 * headers and hand off to executeRequest, which runs the call on the IO dispatcher and fills the
 * response.
 */
package com.dratedor.pay.utils

import com.dratedor.pay.DrateDorPay
import com.dratedor.pay.base.BaseResponse
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object Net {
    private lateinit var appId: String // 应用ID
    private lateinit var androidId: String // 设备ID
    private lateinit var iv: String // 加密字段
    private lateinit var key: String // 加密字段
    private lateinit var env: String // 环境变量 dev开发环境

    // OkHttpClient 实例，用于执行网络请求
    internal val client = OkHttpClient.Builder()
        // 设置 Dispatcher，用于管理请求的线程分配
        .dispatcher(Dispatcher(Executors.newFixedThreadPool(6)))
        // 设置连接失败重试
        .retryOnConnectionFailure(true)
        // 连接超时时间
        .connectTimeout(5, TimeUnit.SECONDS)
        // 写入超时时间
        .writeTimeout(5, TimeUnit.SECONDS)
        // 读取超时时间
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Stores the configuration for later reads; calling it again overwrites every value.
     */
    fun init(appId: String, androidId: String, iv: String, key: String, env: String) {
        this.appId = appId
        this.androidId = androidId
        this.iv = iv
        this.key = key
        this.env = env
    }

    // 获取主机地址，根据环境变量决定；系统属性 dratedor.pay.host 可替换它
    internal val host: String
        get() = System.getProperty("dratedor.pay.host") ?: when (env) {
            "dev" -> "https://devapi.sample-pay.example/"
            else -> "https://api.sample-pay.example/"
        }

    // 获取请求头，包含信息，如应用 ID、操作系统、设备 ID 等
    private fun getRequestHeaders(): Map<String, String> {
        // Built anew on each call, so every request gets a fresh random TraceId, while the other
        // values come from init, DrateDorPay and SystemUtils.
        return mapOf(
            "AppId" to appId,
            "OS" to "Android",
            "DeviceId" to androidId,
            "TraceId" to UUID.randomUUID().toString(),
            "VersionCode" to DrateDorPay.VERSION_CODE.toString(),
            "VersionName" to DrateDorPay.VERSION_NAME,
            "Model" to SystemUtils.model,
            "Brand" to SystemUtils.brand,
            "Release" to SystemUtils.release,
            "Language" to SystemUtils.systemLanguage,
            "Content-Type" to "application/json; charset=utf-8"
        )
    }

    // POST 请求，使用 Map 参数，转成 JSON 并加密后发送
    internal suspend fun post(url: String, body: Map<String, Any?>): BaseResponse<String> {
        // JSONObject(Map) turns the entries into JSON, so a map of "a" to 1 becomes {"a":1} before
        // encryption.
        val jsonString = JSONObject(body).toString()
        // If encrypt returns null, the body falls back to an empty string and the request is still
        // sent.
        return Request.Builder().url(url).post(
            (DrateDorPay.aesEncryptor.encrypt(jsonString) ?: "")
                .toRequestBody("application/json; charset=utf-8".toMediaType())
        ).apply {
            getRequestHeaders().forEach { (name, value) ->
                addHeader(name, value)
            }
        }.build().run {
            return executeRequest(this)
        }
    }

    // POST 请求，使用字符串请求体，加密后发送
    internal suspend fun post(url: String, body: String): BaseResponse<String> {
        // Uses the same null fallback as the Map overload: a null from encrypt sends an empty
        // body.
        return Request.Builder().url(url).post(
            DrateDorPay.aesEncryptor.encrypt(body)?.toRequestBody(
                "application/json; charset=utf-8".toMediaType()
            ) ?: "".toRequestBody("application/json; charset=utf-8".toMediaType())
        ).apply {
            getRequestHeaders().forEach { (name, value) ->
                addHeader(name, value)
            }
        }.build().run {
            return executeRequest(this)
        }
    }


    // POST 请求，使用字符串请求体，不加密直接发送
    internal suspend fun postN(url: String, body: String): BaseResponse<String> {
        // Unlike post, the body is sent exactly as given, with the same headers.
        return Request.Builder().url(url)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType())).apply {
                getRequestHeaders().forEach { (name, value) ->
                    addHeader(name, value)
                }
            }.build().run {
                return executeRequest(this)
            }
    }

    // 执行请求的通用逻辑
    private suspend fun executeRequest(request: Request): BaseResponse<String> {
        val baseResponse = BaseResponse<String>(-1, null, null)
        // execute() blocks the thread, so the call is moved to the IO dispatcher rather than the
        // caller's context.
        return withContext(Dispatchers.IO) {
            try {
                // 执行请求
                val response = client.newCall(request).execute()
                // 判断请求是否成功，如果成功，处理响应，否则记录失败的状态码
                if (response.isSuccessful) {
                    // string() reads the whole body and closes it, so the successful path needs no
                    // separate close.
                    val responseBody = response.body?.string()
                    responseBody?.let {
                        // 将响应字符串解析到 BaseResponse 数据类对象
                        val jsonObject = JSONObject(it)
                        // A missing or non-numeric code throws JSONException, which is caught
                        // below so code stays -1.
                        val code = jsonObject.getInt("code")
                        // 字段缺失或不是字符串时取 null
                        val msg = try {
                            jsonObject.get("msg") as String
                        } catch (e: Exception) {
                            null
                        }
                        // Example: {"code":0,"data":null} yields null data because JSONObject.NULL
                        // is not a String, and a nested object is dropped the same way.
                        val data = try {
                            jsonObject.get("data") as String
                        } catch (e: Exception) {
                            null
                        }
                        baseResponse.code = code
                        baseResponse.msg = msg
                        baseResponse.data = data
                    } ?: run {
                        baseResponse.msg = "Response body is null"
                    }
                } else {
                    // Here code stays -1 and the HTTP status appears only in msg, e.g. "Request
                    // failed with code: 404".
                    baseResponse.msg = "Request failed with code: ${response.code}"
                    response.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Timeouts and other I/O errors land here with code -1, and msg holds the URL, the
                // message and the full stack trace.
                baseResponse.msg = "${request.url} on ${e.message} with ${e.stackTraceToString()}"
            }
            baseResponse
        }
    }
}

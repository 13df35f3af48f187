/*
 * Sends a blocking POST with HttpURLConnection and turns the reply into a BaseResponse whose code
 * starts at -1. A 200 body is parsed as a JSON envelope with code, msg and data, while any other
 * status copies the HTTP code and reason phrase. A thrown exception leaves code at -1 and puts the
 * URL and exception into msg. The connection is disconnected in finally on every path.
 */
package com.dratedor.pay.utils

import android.util.Log
import com.dratedor.pay.base.BaseResponse
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object HttpUtils {

    suspend fun post(
        url: String, requestHeaders: Map<String, String>? = null, requestBody: String? = null
    ): BaseResponse<String> {
        // Starts as code -1 with no msg or data, so a failure before any field is set still
        // reports -1.
        val response = BaseResponse<String>(-1, null, null)
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.doInput = true
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            // 添加请求头
            requestHeaders?.forEach { (key, value) ->
                connection.setRequestProperty(key, value)
            }
            // 添加请求体
            if (requestBody.isNullOrEmpty().not()) {
                // Kotlin's toByteArray encodes as UTF-8, so Content-Length counts bytes, not
                // characters: "é" gives 2.
                val data = requestBody!!.toByteArray()
                connection.setRequestProperty("Content-Length", data.size.toString())
                val outputStream = DataOutputStream(connection.outputStream)
                outputStream.write(data)
                outputStream.flush()
                outputStream.close()
            }
            val responseCode = connection.responseCode
            val responseMessage = connection.responseMessage

            val reader = BufferedReader(InputStreamReader(connection.inputStream))

            val stringBuilder = StringBuilder()
            var line: String? = null
            while (reader.readLine().also { line = it } != null) {
                stringBuilder.append(line)
            }
            reader.close()
            Log.d(
                "DrateDorPay",
                "HttpUtils url = $url responseCode = $responseCode response = $stringBuilder"
            )
            if (responseCode == 200) {
                val jsonObject = JSONObject(stringBuilder.toString())
                // getInt throws when code is missing or not numeric, and the outer catch then
                // returns code -1 with the exception text.
                val code = jsonObject.getInt("code")
                // 字段缺失或不是字符串时取 null
                val msg = try {
                    jsonObject.get("msg") as String
                } catch (e: Exception) {
                    null
                }
                val data = try {
                    // A nested object such as {"data":{"id":1}} fails the String cast, so data
                    // becomes null; only string data is kept.
                    jsonObject.get("data") as String
                } catch (e: Exception) {
                    null
                }
                response.code = code
                response.msg = msg
                response.data = data
            } else {
                response.code = responseCode
                response.msg = responseMessage
            }
            return response
        } catch (e: Exception) {
            e.printStackTrace()
            // Example: "<url> org.json.JSONException: <text>", with code still -1.
            response.msg = "$url ${e.javaClass.name}: ${e.message}"
        } finally {
            connection?.disconnect()
        }
        return response
    }
}

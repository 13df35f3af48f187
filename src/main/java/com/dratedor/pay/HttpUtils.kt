/*
 * Sends one blocking HTTP POST and turns the outcome into a BaseResponse<String> instead of
 * throwing. On status 200 the body is parsed as JSON and its code, msg and data fields are copied
 * over. On other statuses that still return a body, the HTTP status and message are used. On any
 * exception, code stays -1 and msg holds the exception class and message.
 */
package com.dratedor.pay

import android.util.Log
import com.dratedor.pay.base.BaseResponse

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

import org.json.JSONObject

object HttpUtils {

    suspend fun post(
        url: String, headers: Map<String, String>? = null, body: String? = null
    ): BaseResponse<String> {
        // The code -1 stays in place whenever an exception is thrown, including when a 200 body is
        // not valid JSON.
        val result = BaseResponse<String>(-1, null, null)
        var urlConnection: HttpURLConnection? = null

        try {
            urlConnection = URL(url).openConnection() as HttpURLConnection
            urlConnection.requestMethod = "POST"
            urlConnection.doOutput = true
            urlConnection.doInput = true
            urlConnection.connectTimeout = 3500
            urlConnection.readTimeout = 3500

            headers?.let {
                for ((k, v) in it) {
                    urlConnection.setRequestProperty(k, v)
                }
            }
            // A null or empty body writes nothing and sets no Content-Length.
            body?.let {
                if (it.isNotEmpty()) {
                    val bytes = body.toByteArray(StandardCharsets.UTF_8)
                    urlConnection.setRequestProperty("Content-Length", bytes.size.toString())
                    val os = DataOutputStream(urlConnection.outputStream)
                    os.write(bytes)
                    os.flush()
                    os.close()
                }
            }

            // Reading responseCode is what sends the request and waits for the reply, within the
            // 3500 ms timeouts.
            val responseCode = urlConnection.responseCode
            val responseMsg = urlConnection.responseMessage
            // For statuses of 400 or more, inputStream throws, so control goes to the catch block
            // rather than the else branch.
            val reader = BufferedReader(InputStreamReader(urlConnection.inputStream))
            val response = StringBuilder()

            reader.forEachLine {
                response.append(it)
            }

            reader.close()
            // Only the body's hash is logged; a null body logs 0.
            Log.d(
                "DrateDorPay", "HttpUtils hashCode = ${body.hashCode()} responseCode = $responseCode response = $response"
            )

            if (responseCode == 200) {
                val responseJson = JSONObject(response.toString())
                // A missing or non-integer code becomes 0, while a missing msg or data stays null.
                val code = try {
                    responseJson.getInt("code")
                } catch (e: Exception) {
                    0
                }

                var msg: String? = null
                try {
                    msg = responseJson.getString("msg")
                } catch (e: Exception) {
                }

                var data: String? = null
                try {
                    data = responseJson.getString("data")
                } catch (e: Exception) {
                }

                result.code = code
                result.msg = msg
                result.data = data
            } else {
                result.code = responseCode
                result.msg = responseMsg
            }

        } catch (e: Exception) {
            e.printStackTrace()
            result.msg = "${e.javaClass.name}: ${e.message}"
        } finally {
            // Runs on every path, including after an exception.
            urlConnection?.disconnect()
        }

        return result
    }
}

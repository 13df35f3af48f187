/*
 * Runs a loopback HTTP server that decrypts each request with the app's AES key and records its
 * path and orderSN. It replies from the answers map, or with 404 when the path has no answer. The
 * pay host property points DrateDorPay at this server for each test and back at Host.server
 * afterwards. The tests cover failed or code-less replies, an order answer missing fields, and a
 * refused notify followed by verification.
 */
package com.dratedor.pay.utils

import com.dratedor.pay.DrateDorPay
import com.dratedor.pay.bean.OrderRequest
import com.dratedor.pay.bean.Payment
import com.dratedor.pay.bean.Product
import com.gallatia.outseamh.yn.Host
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** How Net and Requester read answers that the payment server's stand-in never gives. */
@RunWith(RobolectricTestRunner::class)
class NetTest {

    private val aes = AESEncryptor(Host.appIv, Host.appKey)
    private val seen = CopyOnWriteArrayList<String>()
    private val answers = HashMap<String, Pair<Int, String>>()
    /**
     * Port 0 lets the system pick a free port, which host reads back below.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/")
            val request = aes.decrypt(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            seen += "$path ${request?.let { JSONObject(it).optString("orderSN") }}"
            val (status, body) = answers[path] ?: (404 to "")
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer that the response has no body, as an empty answer
            // needs.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val host = "http://127.0.0.1:${server.address.port}/"

    @Before
    fun init() {
        Host.giveAndroidId()
        // Set before init, and stop puts back Host.server's URL so that later tests reach it
        // again.
        System.setProperty("dratedor.pay.host", host)
        DrateDorPay.init(RuntimeEnvironment.getApplication(), Host.appId, Host.appIv, Host.appKey)
    }

    @After
    fun stop() {
        System.setProperty("dratedor.pay.host", Host.server.baseUrl)
        server.stop(0)
    }

    @Test
    fun failedAnswersKeepCodeMinusOne() = runBlocking {
        answers["plain"] = 200 to "{\"msg\": \"no code\"}"
        val notFound = Net.post("${host}missing", mapOf("a" to 1))
        // An HTTP error gives code -1 with the status in the message, and a 200 body without a
        // code field also gives -1.
        assertEquals(-1 to "Request failed with code: 404", notFound.code to notFound.msg)
        assertEquals(-1, Net.post("${host}plain", "{}").code)
    }

    @Test
    fun anOrderAnswerWithoutItsPartsLeavesThemNull() = runBlocking {
        answers["v2/order/create"] = 200 to "{\"code\": 200, \"msg\": \"ok\", \"data\": \"${aes.encrypt("{}")}\"}"
        val response = Requester().order(OrderRequest("C-1", Payment("PayPal"), Product("Gem", "1")))
        assertEquals(200, response.code)
        assertNull(response.data!!.payment)
        assertNull(response.data!!.serverOrderId)
    }

    @Test
    fun aRefusedNotifyFallsBackToTheVerification() = runBlocking {
        answers["v1/notify/android"] = 200 to "{\"code\": 500, \"msg\": \"busy\"}"
        val response = Requester().reportOrder("MPS-1", message = "failed")
        assertEquals(500 to "busy", response.data!!.details!!.code to response.data!!.details!!.msg)
        // Only the calls for MPS-1 are kept, showing notify first and then verification; the
        // details come from the refused notify.
        assertEquals(listOf("v1/notify/android MPS-1", "v1/bill/verification-android MPS-1"), seen.filter { it.endsWith(" MPS-1") })
    }
}

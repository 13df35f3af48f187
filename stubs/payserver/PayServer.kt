// Stand-in for the payment server that the SDK talks to (Net.host and the log URL of
// Requester.postError): a small HTTP server on loopback, set up with one app's AppId, iv and key.
// Every request body is the app's AES hex text; every reply is HTTP 200 with JSON code, msg and
// data, data being the AES hex text of a JSON object. It keeps what it received. It answers
// unpaid: an order becomes paid only through a purchase that the billing stand-in issued, or
// through a test's own call to markPaid.
package payserver

import com.android.billingclient.api.BillingStandIn
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class PayServer(private val appId: String, private val iv: String, private val key: String) : AutoCloseable {

    class Order(
        val serverOrderSN: String,
        val clientOrderSN: String,
        val payType: String,
        val subject: String,
        val money: String,
        val currency: String
    ) {
        @Volatile
        var payStatus = UNPAID

        @Volatile
        var message = "not paid"

        override fun toString() =
            "Order($serverOrderSN, client $clientOrderSN, $payType, $subject, $money $currency, payStatus $payStatus: $message)"
    }

    private class Reply(val code: Int, val msg: String, val data: JSONObject = JSONObject())

    val orders: MutableMap<String, Order> = Collections.synchronizedMap(LinkedHashMap())
    val events = CopyOnWriteArrayList<JSONObject>()
    val feedback = CopyOnWriteArrayList<JSONObject>()
    val errorReports = CopyOnWriteArrayList<JSONObject>()
    val logPosts = CopyOnWriteArrayList<JSONObject>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL that Net.host and the log URL take, ending with "/". */
    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    /** A test's own call: the order is paid. */
    fun markPaid(serverOrderSN: String) {
        orders.getValue(serverOrderSN).pay()
    }

    override fun close() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        if (exchange.requestMethod == "GET" && path.startsWith("checkout/")) {
            val order = orders[path.removePrefix("checkout/")]
            return send(exchange, if (order == null) 404 else 200, order?.let { page(it) } ?: "no such order", "text/html")
        }
        val endpoints = setOf("v2/order/create", "v1/notify/android", "v1/bill/verification-android", "v1/sdk/event", "v1/feedback", "event/pay_error")
        if (exchange.requestMethod != "POST" || path !in endpoints) return send(exchange, 404, "no such endpoint", "text/plain")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val json = if (exchange.requestHeaders.getFirst("AppId") == appId) decrypt(body)?.let { runCatching { JSONObject(it) }.getOrNull() } else null
        val reply = when {
            json == null -> Reply(401, "the body does not decrypt with the key of app ${exchange.requestHeaders.getFirst("AppId")}")
            path == "v2/order/create" -> createOrder(json)
            path == "v1/notify/android" -> notify(json)
            path == "v1/bill/verification-android" -> verify(json)
            path == "v1/sdk/event" -> Reply(200, "recorded").also { events += json }
            path == "v1/feedback" -> if (json.optString("content").isEmpty()) Reply(400, "the feedback content is empty")
                else Reply(200, "recorded").also { feedback += json }
            else -> Reply(200, "recorded").also { logPosts += json }
        }
        val answer = JSONObject().put("code", reply.code).put("msg", reply.msg).put("data", encrypt(reply.data.toString()))
        send(exchange, 200, answer.toString(), "application/json")
    }

    private fun createOrder(json: JSONObject): Reply {
        val payment = json.optJSONObject("payment") ?: JSONObject()
        val product = json.optJSONObject("product") ?: JSONObject()
        val payType = payment.optString("payType")
        val subject = product.optString("subject")
        val money = product.optString("money")
        if (payType !in PAY_TYPES) return Reply(400, "unknown payType: $payType")
        if (subject.isEmpty()) return Reply(400, "the subject is missing")
        if ((money.toBigDecimalOrNull()?.signum() ?: 0) <= 0) return Reply(400, "money is not a positive amount: $money")
        val sn = "MPS" + UUID.randomUUID().toString().replace("-", "").take(16)
        orders[sn] = Order(sn, json.optString("orderSN"), payType, subject, money, product.optString("currency"))
        val data = JSONObject()
            .put("mpsOrderSN", sn)
            .put(
                "payment", JSONObject()
                    .put("payType", payType)
                    .put("detail", payment.opt("detail"))
                    .put("title", "$payType checkout")
                    .put("icon", "${baseUrl}icon/$payType.png")
            )
        if (payType != "GooglePay") data.put("data", JSONObject().put("url", "${baseUrl}checkout/$sn"))
        return Reply(200, "created", data)
    }

    private fun notify(json: JSONObject): Reply {
        val order = orders[json.optString("orderSN")] ?: return Reply(404, "unknown order: ${json.optString("orderSN")}")
        json.optJSONObject("googlePurchase")?.let { if (verified(it, order)) order.pay() }
        json.optString("errorMessage").takeIf { it.isNotEmpty() }?.let {
            order.payStatus = FAILED
            order.message = it
        }
        val details = JSONObject().put("code", order.payStatus).put("msg", order.message)
        return Reply(200, "ok", JSONObject().put("payStatus", order.payStatus).put("details", details))
    }

    private fun verify(json: JSONObject): Reply {
        val purchase = json.optJSONObject("googlePurchase")
            ?: return Reply(200, "recorded").also { errorReports += json }
        val order = orders[json.optString("orderSN")]
        if (order == null || !verified(purchase, order)) return Reply(403, "the purchase is not verified")
        order.pay()
        return Reply(200, "verified")
    }

    /** Whether the billing stand-in issued the purchase's token for the order's product. */
    private fun verified(purchase: JSONObject, order: Order) =
        purchase.optString("productId") == order.subject &&
            BillingStandIn.isIssued(purchase.optString("purchaseToken"), order.subject)

    private fun Order.pay() {
        payStatus = PAID
        message = "paid"
    }

    private fun page(order: Order): String {
        fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        return """<!DOCTYPE html>
            |<html><head><meta charset="utf-8"><title>${esc(order.payType)} checkout</title></head><body>
            |<h1>Order ${esc(order.serverOrderSN)}</h1>
            |<p>${esc(order.subject)}: ${esc(order.money)} ${esc(order.currency)} by ${esc(order.payType)}</p>
            |<p>This is the payment server's stand-in: nothing can be paid here.</p>
            |<a href="javascript:window.android.finish(4)">Close</a>
            |</body></html>""".trimMargin()
    }

    private fun send(exchange: HttpExchange, status: Int, text: String, type: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun cipher(mode: Int): Cipher {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(mode, SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"), IvParameterSpec(iv.toByteArray(Charsets.UTF_8)))
        return cipher
    }

    private fun encrypt(text: String) =
        cipher(Cipher.ENCRYPT_MODE).doFinal(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun decrypt(hex: String): String? = runCatching {
        val bytes = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        cipher(Cipher.DECRYPT_MODE).doFinal(bytes).toString(Charsets.UTF_8)
    }.getOrNull()

    companion object {
        const val PAID = 1000
        const val FAILED = 2000
        const val UNPAID = 4000
        val PAY_TYPES = setOf("LivPay", "PayPal", "SitoBank", "PayerMax", "Payssion", "GooglePay")
    }
}

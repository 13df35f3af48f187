/*
 * Reads a JSON-lines file of calls and runs them in order against a launched MainActivity.
 * billing.products fills the store's catalogue, and uid2 calls go to TTDUID2Manager with a
 * printing callback. Every other call produces a Reply that is printed once it is done. When a
 * call opens a screen, the line's user field plays that screen. At the end, everything Host.server
 * received is printed.
 */
package com.gallatia.outseamh.yn

import android.app.Activity
import com.android.billingclient.api.BillingStandIn
import com.data.uid2.adapter.TTDUID2Manager
import com.dratedor.pay.DrateDorPay
import com.dratedor.pay.bean.OrderRequest
import com.dratedor.pay.bean.Payment
import com.dratedor.pay.bean.Product
import com.dratedor.pay.bean.User
import com.dratedor.pay.feedback.FeedbackActivity
import com.google.gson.Gson
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * The start: mvn -q test -Dtest=AppStart -Dcalls=examples/calls.jsonl. Launches MainActivity,
 * sends each call of the file on the "flutter" channel as the Dart side would (methods starting
 * with sdk. go to DrateDorPay and uid2. to TTDUID2Manager, as a library caller would make them),
 * plays the user's part on the screens they open and prints every reply.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val main = Host.launch()
        println("\nserver stand-in at ${Host.server.baseUrl}, app ${Host.appId}")
        for (line in File(System.getProperty("calls", "examples/calls.jsonl")).readLines()) {
            if (line.isBlank()) continue
            val call = JSONObject(line)
            val method = call.getString("method")
            // Args are turned into plain maps and lists so the handlers can cast them; a call
            // without args gives null.
            val args = call.optJSONObject("args")?.let { toMap(it) }
            println("> $method ${call.optJSONObject("args") ?: ""}")
            when {
                method == "billing.products" -> products(call.getJSONObject("args").getJSONArray("products"))
                method.startsWith("uid2.") -> uid2(method, args.orEmpty())
                else -> {
                    val reply = if (method.startsWith("sdk.")) sdk(main, method, args.orEmpty()) else Host.send(main, method, args)
                    // Only a screen opened for this call is driven by the user field, and the
                    // reply is awaited afterwards, since a checkout answers only once the user
                    // leaves it.
                    Host.nextScreen(main, { reply.done })?.let { user(it, call.opt("user")) }
                    Host.idleUntil { reply.done }
                    println("  ${reply.text}")
                }
            }
        }
        println("\nThe server stand-in received:")
        Host.server.orders.values.forEach { println("  $it") }
        Host.server.feedback.forEach { println("  feedback $it") }
        Host.server.errorReports.forEach { println("  error report $it") }
        Host.server.logPosts.forEach { println("  log $it") }
        println("  ${Host.server.events.size} events: ${Host.server.events.joinToString { it.optString("event") }}")
    }

    private fun sdk(main: MainActivity, method: String, args: Map<String, Any?>): Host.Reply {
        val reply = Host.Reply()
        // skus is optional: a missing list gives an empty one, and each item is turned into a
        // string.
        val skus = (args["skus"] as List<*>?).orEmpty().map { it.toString() }
        when (method) {
            "sdk.pay" -> {
                // toString on a missing key yields the text null rather than failing, while the as
                // String? casts keep real nulls.
                val payment = Payment(args["payType"].toString(), args["detail"] as String?)
                val product = Product(args["subject"].toString(), args["money"].toString(), currency = args["currency"] as String?)
                val user = User(args["userId"] as String?, args["userName"] as String?)
                val order = OrderRequest(args["order"].toString(), payment, product, user)
                // The pay result is sent as JSON, so the printed reply shows every field of the
                // PayResult.
                DrateDorPay.pay(main, order) { reply.success(Gson().toJson(it)) }
            }
            "sdk.queryGooglePrices" -> DrateDorPay.queryGooglePrices(skus) { reply.success(it) }
            "sdk.queryGoogleSubsPrices" -> DrateDorPay.queryGoogleSubsPrices(skus) { reply.success(it) }
            "sdk.getRandomUUID" -> reply.success(DrateDorPay.getRandomUUID())
            "sdk.testHttp" -> {
                val before = Host.server.logPosts.size
                DrateDorPay.testHttp()
                // testHttp returns before the post lands, so the reply waits for a new log post
                // and shows only the posts made since the call.
                Host.idleUntil { Host.server.logPosts.size > before }
                reply.success("the log endpoint received ${Host.server.logPosts.drop(before)}")
            }
            else -> reply.notImplemented()
        }
        return reply
    }

    /** The user's part on the screen that a call opened. */
    private fun user(screen: Activity, user: Any?) {
        println("  opened ${screen.javaClass.simpleName} ${screen.intent.extras?.let { e -> e.keySet().associateWith { e.getString(it) } } ?: ""}")
        if (screen is FeedbackActivity) {
            // Feedback needs a JSON object with type and content; without one, the screen is left
            // open and untouched.
            val action = user as? JSONObject ?: return
            val shown = ShadowToast.shownToastCount()
            Host.submitFeedback(screen, action.optInt("type", 1), action.optString("content"))
            // The submit runs on the IO dispatcher, so this idles until the result toast appears
            // before reading it.
            Host.idleUntil { ShadowToast.shownToastCount() > shown }
            println("  toast: ${ShadowToast.getTextOfLatestToast()}; screen closed: ${screen.isFinishing}")
            return
        }
        println("  loaded ${Host.loadedUrl(screen)}")
        // back leaves the page without a status, while finish sends the given status through the
        // page's bridge.
        when {
            user == "back" -> Host.back(screen)
            user is JSONObject && user.has("finish") -> Host.pageFinish(screen, user.getInt("finish"))
        }
    }

    private fun uid2(method: String, args: Map<String, Any?>) {
        val manager = TTDUID2Manager.getInstance()
        val callback = TTDUID2Manager.ResultCallback { println("  callback: $it") }
        when (method) {
            "uid2.startUID2" -> {
                @Suppress("UNCHECKED_CAST")
                val options = args["options"] as Map<String, String>?
                manager.startUID2(RuntimeEnvironment.getApplication(), args["subscriptionId"] as String?,
                    args["publicKey"] as String?, options, callback)
            }
            "uid2.generateIdentity" -> manager.generateIdentity()
            "uid2.getAdvertisingToken" -> println("  returned: ${manager.advertisingToken}")
            "uid2.resetIdentity" -> manager.resetIdentity()
        }
    }

    /** The host's part: the store's catalogue. */
    private fun products(products: JSONArray) {
        for (i in 0 until products.length()) {
            val p = products.getJSONObject(i)
            // Each product needs id, type, title, price, micros and currency; a missing field
            // throws from the JSON getter.
            BillingStandIn.addProduct(p.getString("id"), p.getString("type"), p.getString("title"),
                p.getString("price"), p.getLong("micros"), p.getString("currency"))
        }
        println("  registered ${products.length()} products")
    }

    private fun toMap(json: JSONObject): Map<String, Any?> = json.keySet().associateWith { key ->
        when (val value = json.get(key)) {
            is JSONObject -> toMap(value)
            is JSONArray -> (0 until value.length()).map { value.get(it) }
            // JSON null becomes Kotlin null, so casts such as as String? succeed.
            JSONObject.NULL -> null
            else -> value
        }
    }
}

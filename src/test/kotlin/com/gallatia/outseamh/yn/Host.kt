/*
 * Builds the harness around MainActivity. The first read of server starts PayServer on a loopback
 * port and sets the properties that point the SDK at it; launch then writes the device's
 * ANDROID_ID and builds the activity through Robolectric. Tests talk to the activity as the Dart
 * side would, sending calls on the "flutter" channel through the engine's binary messenger and
 * collecting each answer in a Reply. Replies and new screens arrive through the main looper, so
 * callers must drive it with idleUntil or nextScreen before reading a Reply or a started activity.
 * The remaining helpers act as the user by finding a screen's views and clicking them, or by
 * calling the checkout page's bridge.
 */
package com.gallatia.outseamh.yn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import com.android.billingclient.api.BillingStandIn
import com.dratedor.pay.R
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import payserver.PayServer

/**
 * The parts that are not the app's, shared by AppStart and the tests: the host (the payment
 * server's stand-in and the settings that point the SDK at it), the device (its ANDROID_ID), the
 * Dart side of the "flutter" channel and the user on the screens that open.
 */
object Host {
    /**
     * Each of the three can be overridden by a JVM system property. The same values go both to
     * PayServer and to initArgs, so the two always agree.
     */
    val appId: String = System.getProperty("app.id", "demo-app")
    val appIv: String = System.getProperty("app.iv", "0123456789abcdef")
    val appKey: String = System.getProperty("app.key", "demo-key-16bytes")

    /**
     * The first read starts the HTTP server on a free loopback port and only then sets the two
     * properties, so they carry the real port.
     */
    val server: PayServer by lazy {
        PayServer(appId, appIv, appKey).also {
            System.setProperty("dratedor.pay.host", it.baseUrl)
            System.setProperty("dratedor.pay.log", it.baseUrl)
        }
    }

    /** The device's part. A device answers ANDROID_ID from both tables; the host only where it is put. */
    fun giveAndroidId(id: String = System.getProperty("android.id", "5f2d1c3b9a7e4d60")) {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, id)
        Settings.System.putString(resolver, Settings.Secure.ANDROID_ID, id)
    }

    /** Starts the server, gives the device its id and launches MainActivity as a device would. */
    fun launch(): MainActivity {
        // This line is read only for its side effect: it starts the server and sets the properties
        // before MainActivity is created.
        server
        giveAndroidId()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** initPay's arguments for the app that the server stand-in knows. */
    val initArgs = mapOf("id" to appId, "name" to appIv, "key" to appKey, "env" to "dev")

    /** The host's part for the tests: the store's catalogue. */
    fun catalogue() {
        BillingStandIn.addProduct("coins_100", "inapp", "100 coins", "$0.99", 990_000, "USD")
        BillingStandIn.addProduct("vip_month", "subs", "VIP monthly", "$4.99", 4_990_000, "USD")
    }

    class Reply : MethodChannel.Result {
        @Volatile
        var done = false
        /**
         * value holds the result on success, the error code on error and null on notImplemented. A
         * test therefore tells an error apart by comparing value with a code such as "error_code".
         */
        var value: Any? = null
        var text = "no reply"

        override fun success(result: Any?) = answer(result, "success: $result")

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            answer(errorCode, "error: $errorCode $errorMessage")

        override fun notImplemented() = answer(null, "not implemented")

        private fun answer(value: Any?, text: String) {
            this.value = value
            this.text = text
            // done is written last, and it is volatile, so a poll that sees it true also sees
            // value and text.
            done = true
        }
    }

    /** The Dart side's call on the "flutter" channel. */
    fun send(main: MainActivity, method: String, args: Map<String, Any?>?): Reply =
        Reply().also { main.flutterEngine!!.dartExecutor.binaryMessenger.send("flutter", MethodCall(method, args), it) }

    /** Idles the main looper until done holds or the time limit passes; tells whether it holds. */
    fun idleUntil(seconds: Int = 20, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            // Each pass runs the tasks due on the main looper and then sleeps 10 ms, which gives
            // work on other threads time to post more. The limit is checked after done, so a
            // condition met on the last pass still counts.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    /** Waits for done or a screen that from starts, and creates that screen as the system would. */
    fun nextScreen(from: Activity, done: () -> Boolean = { false }, seconds: Int = 20): Activity? {
        // The wait also ends when done holds. A reply that comes without a new screen then makes
        // the next line return null, rather than waiting out the limit.
        idleUntil(seconds) { done() || shadowOf(from).peekNextStartedActivity() != null }
        // nextStartedActivity takes the intent off the queue, whereas peekNextStartedActivity
        // above only looks at it.
        val intent: Intent = shadowOf(from).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // The new screen is built from the intent's component class and the intent itself, so it
        // receives the extras that the caller set.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun loadedUrl(checkout: Activity): String? = shadowOf(checkout.findViewById<WebView>(R.id.wb)).lastLoadedUrl

    /** The user taps the back control of a checkout. */
    fun back(checkout: Activity) {
        checkout.findViewById<View>(R.id.iv).performClick()
    }

    /** The page calls window.android.finish(status). */
    fun pageFinish(checkout: Activity, status: Int) {
        val bridge = shadowOf(checkout.findViewById<WebView>(R.id.wb)).getJavascriptInterface("android")
        // This calls finish(int) by reflection on the object registered under "android", as the
        // page's JavaScript would; the status goes in as a primitive int.
        bridge.javaClass.getMethod("finish", Int::class.javaPrimitiveType).invoke(bridge, status)
    }

    /** The user picks feedback type (1 or 2), types content and taps submit. */
    fun submitFeedback(feedback: Activity, type: Int, content: String) {
        (feedback.findViewById<RadioGroup>(R.id.rg_type).getChildAt(type - 1) as RadioButton).performClick()
        feedback.findViewById<EditText>(R.id.et_content).setText(content)
        feedback.findViewById<Button>(R.id.btn_submit).performClick()
    }
}

/*
 * Drives MainActivity's "flutter" channel through Host. Before each test, a fresh activity is
 * built and initPay runs against PayServer. Calls that open a screen are followed with
 * Host.nextScreen and acted on as a user would; calls that only reach the server or the billing
 * store are awaited with Host.idleUntil on the Reply. Both answer unpaid, so a test that expects
 * payment first calls markPaid or sets the next billing flow's answer to OK.
 */
package com.gallatia.outseamh.yn

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingStandIn
import com.dratedor.pay.feedback.FeedbackActivity
import com.dratedor.pay.paypal.PaypalActivity
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The jobs of MainActivity's "flutter" channel, called as the Dart side calls them. */
@RunWith(RobolectricTestRunner::class)
class MainChannelTest {

    private lateinit var main: MainActivity

    @Before
    fun launch() {
        main = Host.launch()
        Host.catalogue()
        // Every test relies on initPay having succeeded with the default arguments; a "fail" here
        // stops the test before its body runs.
        assertEquals("success", Host.send(main, "initPay", Host.initArgs).value)
    }

    @Test
    fun base64DecodesTheSaltedText() {
        val encoded = Base64Util.encodeToString("Hello from Flutter", Base64Util.mSalt)
        assertEquals("Hello from Flutter", Host.send(main, "base64", mapOf("content" to encoded)).value)
        val noContent = Host.send(main, "base64", emptyMap())
        assertTrue(noContent.done)
        assertNull(noContent.value)
    }

    @Test
    fun initPayFailsWithoutAnArgument() {
        assertEquals("fail", Host.send(main, "initPay", Host.initArgs - "key").value)
    }

    @Test
    fun uuidStringIsTheSameOnEveryCall() {
        val first = Host.send(main, "uuidString", null).value as String
        // The round trip through UUID.fromString checks that the reply is a well-formed UUID in
        // canonical lower-case form.
        assertEquals(first, UUID.fromString(first).toString())
        assertEquals(first, Host.send(main, "uuidString", null).value)
    }

    @Test
    fun newPayOpensTheCheckoutAndRepliesTheServersState() {
        val reply = Host.send(main, "newPay", order("C-web", "PayPal", "Gem pack"))
        // The wait also ends if the reply arrives first; nextScreen then returns null and the type
        // check fails.
        val checkout = Host.nextScreen(main, { reply.done })
        assertTrue(checkout is PaypalActivity)
        val url = Host.loadedUrl(checkout!!)!!
        // PayServer builds each checkout URL as baseUrl + "checkout/" + its order SN, so the last
        // segment is the server's order id.
        val serverOrderId = url.substringAfterLast("/")
        assertEquals("${Host.server.baseUrl}checkout/$serverOrderId", url)
        Host.server.markPaid(serverOrderId)
        // markPaid ran first, so payStatus 1000 (PayServer.PAID) reflects the server's state and
        // not the page's status 4.
        Host.pageFinish(checkout, 4)
        assertTrue(Host.idleUntil { reply.done })
        val result = JSONObject(reply.value as String)
        assertEquals(1000, result.getInt("payStatus"))
        assertEquals("C-web", result.getString("clientOrderId"))
        assertEquals(serverOrderId, result.getString("serverOrderId"))
    }

    @Test
    fun googlePayIsCanceledByTheStoreAndPaidWithAPurchase() {
        // No answer was set for this flow, so BillingStandIn ends it USER_CANCELED, and the reply
        // reports that cancel.
        val canceled = Host.send(main, "newPay", order("C-g1", "GooglePay", "coins_100"))
        assertTrue(Host.idleUntil { canceled.done })
        val canceledResult = JSONObject(canceled.value as String)
        assertEquals(3000, canceledResult.getInt("payStatus"))
        assertEquals("USER_CANCELED", canceledResult.getJSONObject("details").getString("msg"))

        // The answer holds for one flow only, because takeFlowAnswer resets it to USER_CANCELED.
        BillingStandIn.answerNextFlow(BillingResponseCode.OK)
        val paid = Host.send(main, "newPay", order("C-g2", "GooglePay", "coins_100"))
        assertTrue(Host.idleUntil { paid.done })
        val result = JSONObject(paid.value as String)
        assertEquals(1000, result.getInt("payStatus"))
        val serverOrderId = result.getString("serverOrderId")
        // 1000 is PayServer.PAID. The server sets it only after it verifies a purchase that
        // BillingStandIn issued for this order's product.
        assertEquals(1000, Host.server.orders.getValue(serverOrderId).payStatus)
        // A purchase leaves the owned list only through consume. This wait therefore passes once
        // the purchase whose profile id is this order has been consumed.
        assertTrue(Host.idleUntil { BillingStandIn.owned("inapp").none { it.accountIdentifiers?.obfuscatedProfileId == serverOrderId } })
    }

    @Test
    fun feedbackSendsTheTextAndKeepsTheScreenOnARefusal() {
        assertEquals("success", Host.send(main, "feedback", mapOf("userId" to "u42", "userName" to "Mia")).value)
        val screen = Host.nextScreen(main) as FeedbackActivity
        assertEquals("u42", screen.intent.getStringExtra("userId"))

        Host.submitFeedback(screen, 2, "")
        assertTrue(Host.idleUntil { ShadowToast.shownToastCount() == 1 })
        // The toast shows the same text that PayServer's reply message gives for empty content.
        assertEquals("the feedback content is empty", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)

        Host.submitFeedback(screen, 2, "The page closed")
        assertTrue(Host.idleUntil { screen.isFinishing })
        val sent = Host.server.feedback.last()
        // JSONObject.get returns the type as the number 2, so the list only matches if it was sent
        // as a number and not as a string.
        assertEquals(listOf(2, "The page closed", "u42", "Mia"), listOf("type", "content", "userId", "userName").map { sent.get(it) })
    }

    @Test
    fun anUnknownMethodRepliesAnError() {
        // "error_code" must come from the app's own handler calling error. BinaryMessenger answers
        // notImplemented when no handler is set, and "error" when a handler throws.
        assertEquals("error_code", Host.send(main, "shareScreen", emptyMap()).value)
    }

    /**
     * Every order is 0.99 USD for user u42; only the client order id, the pay type and the subject
     * vary.
     */
    private fun order(order: String, payType: String, subject: String) = mapOf(
        "order" to order, "payType" to payType, "subject" to subject, "money" to "0.99",
        "currency" to "USD", "userId" to "u42", "userName" to "Mia"
    )
}

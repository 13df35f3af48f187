/*
 * Exercises DrateDorPay through its public calls, using the Host helpers: a launched MainActivity,
 * a store catalogue and a local payment server. Every test starts from init in the dev
 * environment. pay wraps the callback so a test can poll it with Host.idleUntil. The cases cover
 * web checkouts, page-reported statuses, price queries, purchases consumed on init, the log
 * endpoint, a second pay while one is open, a refused order and a failed store flow.
 */
package com.dratedor.pay

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingStandIn
import com.dratedor.pay.bean.OrderRequest
import com.dratedor.pay.bean.PayResult
import com.dratedor.pay.bean.Payment
import com.dratedor.pay.bean.Product
import com.dratedor.pay.livpay.LivPayWebActivity
import com.dratedor.pay.sitobank.SitoBankWebActivity
import com.gallatia.outseamh.yn.Host
import com.gallatia.outseamh.yn.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DrateDorPay's public calls, made as a library caller makes them. */
@RunWith(RobolectricTestRunner::class)
class DrateDorPayTest {

    private lateinit var main: MainActivity

    @Before
    fun init() {
        // Launch, catalogue and init run before every test, so each starts from a fresh screen and
        // a known product list.
        main = Host.launch()
        Host.catalogue()
        DrateDorPay.init(main, Host.appId, Host.appIv, Host.appKey, DrateDorPay.ENV_DEV)
    }

    private fun order(id: String, payType: String, subject: String = "coins_100", money: String = "0.99") =
        OrderRequest(id, Payment(payType), Product(subject, money, currency = "USD"))

    /**
     * Returns a reader rather than the result, since the callback may come later; null means it
     * has not come yet.
     */
    private fun pay(order: OrderRequest): () -> PayResult? {
        var result: PayResult? = null
        DrateDorPay.pay(main, order) { result = it }
        return { result }
    }

    @Test
    fun payOpensTheCheckoutOfEachWebTypeAndRefusesAnUnknownType() {
        for ((type, screen) in listOf("LivPay" to LivPayWebActivity::class.java, "SitoBank" to SitoBankWebActivity::class.java)) {
            val result = pay(order("C-$type", type))
            val checkout = Host.nextScreen(main)!!
            assertEquals(screen, checkout.javaClass)
            // The checkout must load a URL under the server's checkout path, taken from the order
            // answer.
            assertTrue(Host.loadedUrl(checkout)!!.startsWith("${Host.server.baseUrl}checkout/MPS"))
            Host.back(checkout)
            assertTrue(Host.idleUntil { result() != null })
            // Leaving with back, when the page reported no status, ends as pending.
            assertEquals(DrateDorPay.PAY_STATUS_PENDING, result()!!.payStatus)
        }
        val unknown = pay(order("C-cash", "CashOnDelivery"))
        // The result is read without idling, so the refusal with code 100001 arrives
        // synchronously.
        assertEquals(PayResult.Details(100001, "PAY_TYPE_ERROR"), unknown()!!.details)
    }

    @Test
    fun thePagesFailureOrCancelStandsWhileTheServerHasNoOutcomeButNeverPays() {
        // Each triple is a pay type, the status sent through the page's finish bridge and the pay
        // status expected back: 3 gives 3000, 2 gives 2000 and 1 gives 4000.
        for ((type, status, payStatus) in listOf(Triple("LivPay", 3, 3000), Triple("PayerMax", 2, 2000), Triple("PayPal", 1, 4000))) {
            val result = pay(order("C-page-$type", type))
            Host.pageFinish(Host.nextScreen(main)!!, status)
            assertTrue(Host.idleUntil { result() != null })
            assertEquals(payStatus, result()!!.payStatus)
        }
    }

    @Test
    fun pricesComeFromTheStoresCatalogue() {
        var inapp: Any? = null
        var subs: Any? = null
        DrateDorPay.queryGooglePrices(listOf("coins_100", "vip_month")) { inapp = it }
        DrateDorPay.queryGoogleSubsPrices(listOf("vip_month")) { subs = it }
        assertTrue(Host.idleUntil { inapp != null && subs != null })
        assertEquals("[GoogleQueryBean(productId=coins_100, price=$0.99, micros=990000, currencyCode=USD)]", inapp.toString())
        assertEquals("[GoogleQueryBean(productId=vip_month, price=$4.99, micros=4990000, currencyCode=USD)]", subs.toString())
    }

    @Test
    fun initConsumesAPurchaseThatTheServerVerifies() {
        // The order is created through the requester, so the server knows its id; the purchase
        // with an unknown server id is the control.
        val order = runBlocking { DrateDorPay.requester.order(order("C-init", "GooglePay")) }.data!!.serverOrderId!!
        val verified = BillingStandIn.issuePurchase("coins_100", "C-init", order, main.packageName)
        val refused = BillingStandIn.issuePurchase("coins_100", "C-other", "MPS-unknown", main.packageName)
        // A second init finds both unconsumed purchases. Only the one the server verifies is
        // consumed, and its order gets pay status 1000.
        DrateDorPay.init(main, Host.appId, Host.appIv, Host.appKey, DrateDorPay.ENV_DEV)
        assertTrue(Host.idleUntil { verified !in BillingStandIn.owned("inapp") })
        assertEquals(1000, Host.server.orders.getValue(order).payStatus)
        assertTrue(refused in BillingStandIn.owned("inapp"))
    }

    @Test
    fun testHttpReachesTheLogEndpoint() {
        val before = Host.server.logPosts.size
        DrateDorPay.testHttp()
        assertTrue(Host.idleUntil { Host.server.logPosts.size > before })
        assertEquals("3123", Host.server.logPosts.last().getString("event"))
    }

    @Test
    fun aSecondPayWhileOneIsPendingGetsNoCallback() {
        val first = pay(order("C-first", "PayPal"))
        val checkout = Host.nextScreen(main)!!
        val orders = Host.server.orders.size
        val second = pay(order("C-second", "PayPal"))
        // Idles for a while with a condition that never holds, giving a stray second order time to
        // appear.
        Host.idleUntil(1) { false }
        assertEquals(orders, Host.server.orders.size)
        Host.back(checkout)
        assertTrue(Host.idleUntil { first() != null })
        // The first pay's callback arrives after back. The second pay, made while the first was
        // open, never gets one and created no order.
        assertNull(second())
    }

    @Test
    fun aRefusedOrderFailsWithTheServersMessageAndIsReported() {
        val result = pay(order("C-abc", "GooglePay", money = "abc"))
        assertTrue(Host.idleUntil { result() != null })
        assertEquals(DrateDorPay.PAY_STATUS_FAIL, result()!!.payStatus)
        // The server's 400 and its message pass through into details, and the failure is also sent
        // as an error report keyed by the client order id.
        assertEquals(PayResult.Details(400, "money is not a positive amount: abc"), result()!!.details)
        assertTrue(Host.idleUntil { Host.server.errorReports.any { it.getString("orderSN") == "C-abc" } })
    }

    @Test
    fun aFailedStoreFlowOtherThanCancelFails() {
        BillingStandIn.answerNextFlow(BillingResponseCode.ITEM_NOT_OWNED)
        val result = pay(order("C-owned", "GooglePay"))
        assertTrue(Host.idleUntil { result() != null })
        assertEquals(DrateDorPay.PAY_STATUS_FAIL, result()!!.payStatus)
        // A store flow answered with ITEM_NOT_OWNED fails, with code 8 and its name as details.
        assertEquals(PayResult.Details(8, "ITEM_NOT_OWNED"), result()!!.details)
    }
}

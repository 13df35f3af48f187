/*
 * Tests GooglePayer against BillingStandIn. It covers how consumePurchase answers by purchase
 * state and product, how an unknown product is reported, and the names given to response codes.
 */
package com.dratedor.pay.google

import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.Purchase.PurchaseState
import com.gallatia.outseamh.yn.Host
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GooglePayerTest {

    private val payer = GooglePayer(RuntimeEnvironment.getApplication())

    private fun issue(product: String, state: Int = PurchaseState.PURCHASED) =
        BillingStandIn.issuePurchase(product, "account", "profile", "com.gallatia.outseamh.yn", state)

    @Test
    fun consumePurchaseAnswersByStateAndProduct() = runBlocking {
        Host.catalogue()
        val codes = listOf(
            issue("coins_100", PurchaseState.PENDING),
            issue("coins_100", PurchaseState.UNSPECIFIED_STATE),
            issue("unknown_product")
        ).map { payer.consumePurchase(it).code }
        // A pending purchase gives 9002, an unspecified state gives 9003, and a purchased but
        // unknown product gives 8001.
        assertEquals(listOf(9002, 9003, 8001), codes)

        val subscription = issue("vip_month")
        assertEquals(0, payer.consumePurchase(subscription).code)
        // The first consume of the subscription answers 0, and a repeat of the same purchase
        // answers 9001.
        assertEquals(9001, payer.consumePurchase(subscription).code)
    }

    @Test
    fun aProductThatTheStoreDoesNotKnowIsNotFound() = runBlocking {
        val response = payer.queryProductDetails("unknown_product", "inapp")
        assertEquals(8001, response.code)
        assertEquals("PRODUCT_NOT_FOUND", response.msg)
    }

    @Test
    fun responseCodesHaveTheirNames() {
        // Each code maps to its name, and a code without a name, here 42, maps to an empty string.
        assertEquals(
            listOf("SERVICE_DISCONNECTED", "OK", "USER_CANCELED", "NETWORK_ERROR", "PURCHASE_PENDING", ""),
            listOf(-1, 0, 1, 12, 9002, 42).map { GooglePayer.response(it) }
        )
    }
}

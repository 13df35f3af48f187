/*
 * Builds each checkout activity with Robolectric and feeds links to the WebViewClient it
 * installed. Each check looks at the return value and at which activity, if any, was started. Four
 * checkouts must keep https links and send any other scheme through a chooser. PayerMax instead
 * loads an intent link's fallback URL when nothing handles it, and starts a plain view intent for
 * a bare scheme.
 */
package com.dratedor.pay

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import com.dratedor.pay.livpay.LivPayWebActivity
import com.dratedor.pay.payermax.PayerMaxWebActivity
import com.dratedor.pay.paypal.PaypalActivity
import com.dratedor.pay.payssion.PayssionActivity
import com.dratedor.pay.sitobank.SitoBankWebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Which links the checkout pages keep and which they hand to the system. */
@RunWith(RobolectricTestRunner::class)
class CheckoutTest {

    /** The checkout's answer to a link that its page opens, as the WebView asks it. */
    @Suppress("DEPRECATION")
    private fun open(checkout: Activity, url: String): Boolean {
        val webView = checkout.findViewById<WebView>(R.id.wb)
        // Calls the String overload directly, which is why the deprecation warning is suppressed.
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)
    }

    @Test
    fun anAppLinkGoesToTheChooserAndAWebLinkStays() {
        val types = listOf(LivPayWebActivity::class.java, PaypalActivity::class.java, PayssionActivity::class.java, SitoBankWebActivity::class.java)
        for (type in types) {
            val checkout = Robolectric.buildActivity(type).setup().get()
            assertFalse(open(checkout, "https://checkout.example/pay"))
            // false means the WebView keeps the link, and nothing may be started for it.
            assertNull(shadowOf(checkout).nextStartedActivity)
            assertTrue(open(checkout, "upi://pay?pa=shop@bank"))
            val chooser = shadowOf(checkout).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The original link must survive unchanged inside the chooser's EXTRA_INTENT.
            assertEquals("upi://pay?pa=shop@bank", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.dataString)
        }
    }

    @Test
    fun payerMaxFollowsTheFallbackOfAnIntentLinkWithoutHandler() {
        val checkout = Robolectric.buildActivity(PayerMaxWebActivity::class.java).setup().get()
        val link = "intent://pay#Intent;scheme=upi;S.browser_fallback_url=https%3A%2F%2Fcheckout.example%2Fupi;end"
        assertTrue(open(checkout, link))
        // The percent-encoded fallback must be decoded before the WebView loads it.
        assertEquals("https://checkout.example/upi", shadowOf(checkout.findViewById<WebView>(R.id.wb)).lastLoadedUrl)
        assertTrue(open(checkout, "upi://pay?pa=shop@bank"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(checkout).nextStartedActivity.action)
    }
}

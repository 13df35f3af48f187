/*
 * Shows a payment page in a WebView and reports a status code to DrateDorPay when the screen
 * closes. onCreate takes the title and URL from DrateDorPay.request, sends wallet and UPI deep
 * links to a system chooser instead of loading them, and exposes a script bridge named android.
 * The back icon and the bridge's finish both end in the overridden finish, which passes status to
 * DrateDorPay.onResult.
 */
package com.dratedor.pay.livpay

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.dratedor.pay.R
import com.dratedor.pay.DrateDorPay
import com.dratedor.pay.utils.StatusBarUtils

class LivPayWebActivity : AppCompatActivity() {

    /**
     * Read on first use; empty when the request or any link in the chain is null.
     */
    private val pageTitle by lazy {
        DrateDorPay.request?.orderRequest?.payment?.title ?: ""
    }
    private val pageUrl by lazy {
        DrateDorPay.request?.orderResponse?.data?.url ?: ""
    }

    /**
     * Stays 4 unless the page passes another code through the bridge.
     */
    private var status = 4

    private val webView by lazy { findViewById<WebView>(R.id.wb) }

    /**
     * Lazy, so registration happens on first access; the launched app's result is ignored.
     */
    private val launcher by lazy { registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.com_dratedor_pay_activity_web)

        StatusBarUtils.setStatusBarImmersive(this)
        StatusBarUtils.setStatusBarLight(this, true)

        findViewById<ImageView>(R.id.iv).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_title).text = pageTitle

        webView.settings.javaScriptEnabled = true
        // Register the result launcher while the activity is still being created
        launcher
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?):
                    Boolean {
                // The base WebViewClient forwards this to the String overload below, so both reach
                // the scheme check.
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null) {
                    val appScheme = when {
                        url.startsWith("phonepe://") -> "phonepe"
                        url.startsWith("paytmmp://") -> "paytmmp"
                        url.startsWith("gpay://") -> "gpay"
                        url.startsWith("com.amazon.mobile.shopping://") -> "com.amazon.mobile.shopping"
                        url.startsWith("mobikwik://") -> "mobikwik"
                        url.startsWith("freecharge://") -> "freecharge"
                        url.startsWith("upi://") -> "upi"
                        else -> null
                    }
                    if (appScheme != null) {
                        try {
                            val intent = Intent()
                            intent.action = Intent.ACTION_VIEW
                            intent.data = Uri.parse(url)
                            val chooseIntent = Intent.createChooser(intent, "pay with $appScheme")
                            launcher.launch(chooseIntent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Log.d(appScheme, "应用未安装")
                        }
                        // Returned even when the launch failed, so the WebView never loads these
                        // links itself.
                        return true
                    }
                }
                return super.shouldOverrideUrlLoading(view, url)
            }
        }
        webView.addJavascriptInterface(WebJavascriptInterface(), "android")
        webView.loadUrl(pageUrl)
    }

    inner class WebJavascriptInterface {

        @JavascriptInterface
        fun finish(status: Int) {
            // Storing the code before finish() lets the overridden finish report it.
            this@LivPayWebActivity.status = status
            finish()
        }

    }

    override fun finish() {
        super.finish()
        // Runs after super.finish for both the back icon and the bridge.
        DrateDorPay.onResult(status)
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
    }
}

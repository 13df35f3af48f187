/*
 * Shows a payment page in a WebView, with the title and URL read from the shared
 * DrateDorPay.request, and reports an integer status to DrateDorPay.onResult when the screen
 * closes. Links that do not start with "http" are handed to another app through a chooser, while
 * other links stay in the WebView. The page's script can set the status and close the screen by
 * calling android.finish(status). Closing with the back icon reports the default status instead.
 */
package com.dratedor.pay.paypal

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

class PaypalActivity : AppCompatActivity() {

    private val title by lazy { DrateDorPay.request?.orderRequest?.payment?.title ?: "" }
    private val url by lazy { DrateDorPay.request?.orderResponse?.data?.url ?: "" }
    /**
     * Reported by finish() unless the page has called finish(status) first.
     */
    private var status = 4
    private val webView by lazy { findViewById<WebView>(R.id.wb) }
    /**
     * registerForActivityResult must run before the activity reaches STARTED, so onCreate touches
     * this lazy value. The callback ignores the returned result.
     */
    private val launcher by lazy {
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.com_dratedor_pay_activity_web)

        StatusBarUtils.setStatusBarImmersive(this)
        StatusBarUtils.setStatusBarLight(this, true)

        findViewById<ImageView>(R.id.iv).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_title).text = title

        webView.settings.javaScriptEnabled = true
        // Register the result launcher before the activity is started
        launcher
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                Log.d("DrateDorPay", "PaypalWebActivity url $url")
                if (url?.startsWith("http") == false) {
                    try {
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.data = Uri.parse(url)
                        val chooseIntent = Intent.createChooser(intent, "pay with Paypal")
                        // A failure, such as no app handling the scheme, is only logged. True is
                        // still returned, so the WebView never tries to load the scheme itself.
                        launcher.launch(chooseIntent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.d("DrateDorPay", "SitoBankWebActivity Paypal 应用未安装")
                    }
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            }

            // The base implementation forwards to the String overload above, so scheme handling
            // also applies on API levels that call this one.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return super.shouldOverrideUrlLoading(view, request)
            }
        }
        // The page reaches this object as window.android. Only its @JavascriptInterface methods
        // can be called.
        webView.addJavascriptInterface(WebJavascriptInterface(), "android")
        webView.loadUrl(url)
        Log.d("DrateDorPay", "PaypalWebActivity url $url")
    }

    override fun finish() {
        super.finish()
        // Runs on every close path, including the back icon and the page script, after the
        // activity has finished.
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

    inner class WebJavascriptInterface {

        @JavascriptInterface
        fun finish(status: Int) {
            // The qualified this targets the activity; an unqualified finish() would call this
            // method recursively.
            this@PaypalActivity.status = status
            this@PaypalActivity.finish()
        }
    }
}

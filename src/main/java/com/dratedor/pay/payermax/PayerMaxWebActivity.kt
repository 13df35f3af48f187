/*
 * Shows a payment page in a WebView with DOM storage on, hands every non-web link to other apps,
 * and reports a status code to DrateDorPay when it closes. Links with the intent scheme are parsed
 * into an Intent and started if an activity resolves it; otherwise their browser_fallback_url goes
 * to an app store or back into the WebView. Other non-http(s) schemes go to startUrl, and the page
 * can close the screen through the android script bridge.
 */
package com.dratedor.pay.payermax

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.dratedor.pay.R
import com.dratedor.pay.DrateDorPay
import com.dratedor.pay.utils.StatusBarUtils

class PayerMaxWebActivity : AppCompatActivity() {

    private val pageTitle by lazy {
        DrateDorPay.request?.orderRequest?.payment?.title ?: ""
    }
    private val pageUrl by lazy {
        DrateDorPay.request?.orderResponse?.data?.url ?: ""
    }

    /**
     * Stays 4 unless the page passes a code through the bridge; sent to DrateDorPay.onResult in
     * finish.
     */
    private var status = 4

    private val webView by lazy { findViewById<WebView>(R.id.wb) }

    private val launcher by lazy { registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { } }

    /**
     * Schemes the WebView loads itself; matching is exact, and a URL with no scheme gives null,
     * which is not listed, so it goes to startUrl.
     */
    private val HTTP_SCHEMES = mutableListOf("http", "https")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.com_dratedor_pay_activity_web)

        StatusBarUtils.setStatusBarImmersive(this)
        StatusBarUtils.setStatusBarLight(this, true)

        findViewById<ImageView>(R.id.iv).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_title).text = pageTitle

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true

        // DOM 存储等 HTML5 特性
        webSettings.domStorageEnabled = true

        // 文本缩放
        webSettings.textZoom = 100

        webSettings.useWideViewPort = true

        // Register the result launcher while the activity is still being created
        launcher

        webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (TextUtils.isEmpty(url))
                    return super.shouldOverrideUrlLoading(view, url)
                val uri = Uri.parse(url)
                if (uri != null) {
                    // intent处理
                    if ("intent" == uri.scheme) {
                        try {
                            val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                            if (intent != null) {
                                // With BROWSABLE added and component and selector cleared, only
                                // activities declaring the browsable category and matching by
                                // action, data and package can be chosen.
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                intent.component = null
                                intent.selector = null
                                if (packageManager.resolveActivity(intent,
                                        PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                    startActivity(intent)
                                    return true
                                }
                                val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                                if (fallbackUrl != null && !TextUtils.isEmpty(fallbackUrl)) {
                                    // 跳转应用市场
                                    if (fallbackUrl.startsWith("market://")) {
                                        startAppMarketWithUrl(fallbackUrl, false)
                                    } else {
                                        view?.loadUrl(fallbackUrl)
                                    }
                                    return true
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // Any other scheme, such as upi or market, leaves the WebView; true stops it
                    // from loading the link.
                    if (!HTTP_SCHEMES.contains(uri.scheme)) {
                        startUrl(url, true)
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
            // Called from page script as android.finish(code); the code is stored before finish()
            // reads it.
            this@PayerMaxWebActivity.status = status
            finish()
        }

    }

    /**
     * 跳转应用市场
     * @param forceUseGoogle 是否强制使用google play
     */
    private fun startAppMarketWithUrl(url: String, forceUseGoogle: Boolean){
        // Targets the Play Store package when forced or when it can handle the link, otherwise
        // lets the system pick; if starting fails, retries through startUrl without a package.
        try {
            val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (forceUseGoogle || hasActivity(marketIntent, "com.android.vending")) {
                marketIntent.`package` = "com.android.vending"
            }
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(marketIntent)
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                startUrl(url, true)
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
        }
    }

    /**
     * 包名为 packageName 的应用能否处理该 intent
     */
    private fun hasActivity(intent: Intent, packageName: String):Boolean{
        val list = packageManager.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY)
        for (info in list) {
            if (info.activityInfo.packageName == packageName) {
                return true
            }
        }
        return false
    }

    /**
     * 以 ACTION_VIEW 打开链接
     */
    fun startUrl(url: String?, isNewTask: Boolean) {
        // Null or empty URLs are ignored; a start failure, such as no app for the scheme, is only
        // printed.
        if (!TextUtils.isEmpty(url)) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                if (isNewTask) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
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

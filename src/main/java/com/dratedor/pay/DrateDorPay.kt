/*
 * Runs app payments through several providers behind one entry point. init must run first: it sets
 * up encryption and networking, then builds a Google billing client whose purchase listener
 * reports each purchase to the backend, consumes it once the backend accepts it, and delivers the
 * outcome. pay records a single in-flight request, places the order on the server, and then either
 * opens a provider page or runs the Google flow: settle leftover purchases, look up the product,
 * then launch billing. The shared request holds the order, the caller's callback, a weak activity
 * reference and the server's order once known. result delivers to that callback on the UI thread
 * and clears the request; every event log reads its order ids from it.
 */
package com.dratedor.pay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import com.dratedor.pay.base.BaseEvent
import com.dratedor.pay.base.BaseResponse
import com.dratedor.pay.bean.Cashier
import com.dratedor.pay.bean.GoogleQueryBean
import com.dratedor.pay.bean.OrderRequest
import com.dratedor.pay.bean.PayResult
import com.dratedor.pay.bean.Request
import com.dratedor.pay.bean.WeakReferenceActivity
import com.dratedor.pay.bean.asPayResultDetails
import com.dratedor.pay.feedback.FeedbackActivity
import com.dratedor.pay.google.GooglePayer
import com.dratedor.pay.google.ok
import com.dratedor.pay.livpay.LivPayWebActivity
import com.dratedor.pay.payermax.PayerMaxWebActivity
import com.dratedor.pay.paypal.PaypalActivity
import com.dratedor.pay.payssion.PayssionActivity
import com.dratedor.pay.sitobank.SitoBankWebActivity
import com.dratedor.pay.utils.AESEncryptor
import com.dratedor.pay.utils.Net
import com.dratedor.pay.utils.Requester

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

@Suppress("unused")
object DrateDorPay {


    const val VERSION_NAME = "1.3.0"
    const val VERSION_CODE = 14

    /**
     * Assigned only in init; reading it before init throws UninitializedPropertyAccessException.
     */
    internal lateinit var aesEncryptor: AESEncryptor

    /**
     * Replaced on each init, after any earlier instance is released; the Google pay path and the
     * price queries need init to have run.
     */
    private lateinit var googlePayer: GooglePayer

    /**
     * Set by initRequest, given the server order in pay, and set back to null by result.
     */
    internal var request: Request? = null

    internal val requester: Requester = Requester()

    fun getRandomUUID(): String {
        return UUID.randomUUID().toString()
    }

    /*
    *  初始化
    *  appId web对应appId
    *  iv
    *  key
    *  env 环境 pro dev
    * */
    fun init(
        context: Context, appId: String, iv: String, key: String, env: String = ENV_PRO
    ) {
        Log.d("DrateDorPay", "init appId = $appId")
        // The !! throws if the Android ID comes back null, so init stops before Net is set up.
        val deviceId = Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        aesEncryptor = AESEncryptor(iv, key)
        Net.init(appId, deviceId!!, iv, key, env)

        //初始化 GooglePayer
        if (this::googlePayer.isInitialized) googlePayer.release()
        val payer = GooglePayer(context)
        // The billing client calls this with each purchase update; the work moves to an IO
        // coroutine. A null or empty list counts as failure: the error is reported under the
        // current request's clientOrderId, or an empty id if there is none. The result is CANCEL
        // only for USER_CANCELED and FAIL for every other code.
        payer.onPurchasesUpdatedListener = { billingResult, purchases ->
            Log.d(
                "DrateDorPay", "onPurchasesUpdatedListener billingResult = $billingResult purchasesSize = ${purchases?.size}"
            )
            MainScope().launch(Dispatchers.IO) {
                if (purchases.isNullOrEmpty()) {
                    //失败
                    val responseCode = billingResult.responseCode
                    val responseMessage = GooglePayer.response(responseCode)
                    val details = PayResult.Details(responseCode, responseMessage)
                    val clientOrderID = request?.orderRequest?.clientOrderId ?: ""
                    requester.reportError(clientOrderID, details.toString())
                    val status = if (responseCode == BillingResponseCode.USER_CANCELED) PAY_STATUS_CANCEL else PAY_STATUS_FAIL
                    result(PayResult(status, details))
                    return@launch
                }
                purchases.map { purchase ->
                    async {
                        val clientOrderID = purchase.accountIdentifiers?.obfuscatedProfileId ?: ""
                        val serverOrderID = request?.orderResponse?.serverOrderId
                        //提交到中台
                        val response = requester.reportOrder(clientOrderID, purchase)
                        Log.d(
                            "DrateDorPay", "response reportOrder = $response "
                        )
                        //发货
                        if (response.code == 200) {
                            // Consumed only after the backend answers 200; on any other code the
                            // purchase stays unconsumed here.
                            payer.consumePurchase(purchase)
                        }
                        //通知结果
                        if (clientOrderID == serverOrderID) {
                            response.data?.let { result(it) }
                        }
                    }
                }.awaitAll()
            }
        }
        googlePayer = payer
        // Runs after googlePayer is assigned, because consumePurchases reads that field.
        consumePurchases()
    }

    /*
    * 创建request
    * */
    @Synchronized
    private fun initRequest(
        activity: Activity, orderRequest: OrderRequest, result: ((PayResult) -> Unit)? = null
    ): Boolean {
        //判断sdk是否在支付中 返回false可以进行判断不走下一步
        if (request?.activity?.get()?.hashCode() == activity.hashCode()) return false

        request = Request(WeakReferenceActivity(activity), orderRequest, result)
        return true
    }

    /*
    * 使用订单号进行支付侧补单
    * */
    private suspend fun String.consume(
        purchase: Purchase? = null, message: String? = null
    ): BaseResponse<PayResult> {
        // The receiver is the order id. With no purchase and no message this only asks the backend
        // for that order; pay also passes a message to report a failed order.
        return requester.reportOrder(this, purchase, message)
    }

    /*
    * sdk结果通知
    * */
    @Synchronized
    private fun result(result: PayResult) {
        // Sets payment (the server's when present, else the requested one) and both order ids on
        // the result, then calls the callback on the UI thread. If the activity was collected, the
        // callback is skipped but the request is still cleared. The event is sent before clearing,
        // so it still carries the ids.
        request?.let {
            it.activity.get()?.runOnUiThread {
                val payment = it.orderResponse?.payment ?: it.orderRequest.payment
                result.payment = payment
                result.clientOrderId = it.orderRequest.clientOrderId
                result.serverOrderId = it.orderResponse?.serverOrderId
                it.onResult?.invoke(result)
            }
            event("onEnd", "result = $result")
        }
        request = null
    }

    /*
    * 查询当前订单的服务端结果并通知
    * status: the page's own outcome, 1 success, 2 failure, 3 cancel, 4 pending
    * */
    internal fun onResult(status: Int): Job {
        // Makes no server call when there is no request or no serverOrderId yet.
        return MainScope().launch(Dispatchers.IO) {
            val serverOrderId = request?.orderResponse?.serverOrderId ?: return@launch
            // Asks the server for this order's state; the result is delivered only if the server
            // returns data. While the server still has the order pending, the page's failure or
            // cancel stands; only the server makes an order paid.
            val response = serverOrderId.consume()
            response.data?.let {
                // Example: the server returns PENDING (4000) and the page reports 2, giving 2 *
                // 1000 = 2000, FAIL; a page status of 3 gives 3000, CANCEL. A page status of 1 or
                // 4 leaves 4000 in place.
                if (it.payStatus == PAY_STATUS_PENDING && (status == 2 || status == 3)) it.payStatus = status * 1000
                result(it)
            }
        }
    }

    fun pay(
        activity: Activity, orderRequest: OrderRequest, result: ((PayResult) -> Unit)? = null
    ) {
        Log.d("DrateDorPay", "pay order = $orderRequest")
        // A repeat call from the same activity while a payment is pending returns here without
        // calling the new callback.
        if (!initRequest(activity, orderRequest, result)) return
        event("onStart", "request = ${request?.orderRequest}")
        when (orderRequest.payment.type) {
            // These providers share one path: a server order, then a provider-specific Activity.
            PAY_TYPE_LIV, PAY_TYPE_PAYPAL, PAY_TYPE_SITO_BANK, PAY_TYPE_PAYER_MAX, PAY_TYPE_PAYSSION -> {
                MainScope().launch(Dispatchers.IO) {
                    val response = requester.order(orderRequest)
                    // Stored before the code check, so event and the failure branch can read
                    // serverOrderId.
                    request?.orderResponse = response.data
                    event("onOrder", "response = $response")
                    if (response.code != 200) {
                        val details = response.asPayResultDetails
                        val serverOrderID = request?.orderResponse?.serverOrderId
                        // On failure, the message is reported against the server order id only if
                        // the server returned one.
                        serverOrderID?.let {
                            it.consume(null, details.toString())
                        }
                        result(PayResult(PAY_STATUS_FAIL, details))
                        return@launch
                    }
                    response.data?.let {
                        // startActivity runs on the main thread and only when the response carries
                        // data; with code 200 and no data, nothing is started.
                        launch(Dispatchers.Main) {
                            val intent = when (orderRequest.payment.type) {
                                PAY_TYPE_LIV -> Intent(activity, LivPayWebActivity::class.java)
                                PAY_TYPE_PAYPAL -> Intent(activity, PaypalActivity::class.java)
                                PAY_TYPE_SITO_BANK -> Intent(activity, SitoBankWebActivity::class.java)
                                PAY_TYPE_PAYER_MAX -> Intent(activity, PayerMaxWebActivity::class.java)
                                PAY_TYPE_PAYSSION -> Intent(activity, PayssionActivity::class.java)
                                else -> null
                            }
                            activity.startActivity(intent)
                            event("onStartActivity", "intent = $intent")
                        }
                    }
                }
            }

            PAY_TYPE_GOOGLE -> {
                // Captured before the coroutine starts, so a later init that swaps googlePayer
                // does not change the client this flow uses.
                val payer = googlePayer
                MainScope().launch(Dispatchers.IO) {
                    //向服务器拉单
                    val response = requester.order(orderRequest)
                    request?.orderResponse = response.data
                    event("onOrder", "response = $response")
                    if (response.code != 200) {
                        val details = response.asPayResultDetails
                        requester.reportError(orderRequest.clientOrderId, details.toString())
                        result(PayResult(PAY_STATUS_FAIL, details))
                        return@launch
                    }
                    //消耗未完成的订单
                    val queryPurchasesResponse = payer.queryPurchases()
                    event("onQueryPurchases", "response = $queryPurchasesResponse")
                    if (!queryPurchasesResponse.ok) {
                        requester.reportError(orderRequest.clientOrderId, queryPurchasesResponse.toString())
                        result(PayResult(PAY_STATUS_FAIL, queryPurchasesResponse.asPayResultDetails))
                        return@launch
                    }
                    // Before the new purchase, each unacknowledged purchase is reported with
                    // reportBill and consumed if the backend accepts it. This runs concurrently
                    // and failures here do not stop the flow.
                    queryPurchasesResponse.data?.map { purchase ->
                        async {
                            //消耗订单
                            if (purchase.isAcknowledged) return@async
                            val consumeClientOrderID = purchase.accountIdentifiers?.obfuscatedProfileId ?: ""
                            val consumeResponse = requester.reportBill(consumeClientOrderID, purchase)
                            event("onConsumePurchase: 中台", "response = $consumeResponse")
                            if (consumeResponse.code != 200) return@async
                            val googleConsumeResponse = payer.consumePurchase(purchase)
                            event("onConsumePurchase: Google", "response = $googleConsumeResponse")
                        }
                    }?.awaitAll()
                    //查询商品
                    val queryProductDetailsResponse =
                        payer.queryProductDetails(orderRequest.product.id, orderRequest.product.googleProductType)
                    event("onQueryProductDetails", "response = $queryProductDetailsResponse")
                    if (!queryProductDetailsResponse.ok) {
                        requester.reportError(orderRequest.clientOrderId, queryProductDetailsResponse.toString())
                        result(PayResult(PAY_STATUS_FAIL, queryProductDetailsResponse.asPayResultDetails))
                        return@launch
                    }
                    //开始支付
                    queryProductDetailsResponse.data?.let { productDetails ->
                        response.data?.let { orderData ->
                            val clientOrderId = orderRequest.clientOrderId
                            val serverOrderId = orderData.serverOrderId
                            val payResponse = payer.pay(
                                activity, productDetails, clientOrderId, serverOrderId ?: ""
                            )
                            event("onPay", "response = $payResponse")
                            // A successful launch ends here; the final outcome comes later through
                            // onPurchasesUpdatedListener, set in init.
                            if (payResponse.ok) return@launch
                            //结束支付
                            val details = payResponse.asPayResultDetails
                            requester.reportError(orderRequest.clientOrderId, details.toString())
                            result(PayResult(PAY_STATUS_FAIL, details))
                        }
                    }
                }
            }

            else -> result(
                PayResult(
                    PAY_STATUS_FAIL, PayResult.Details(100001, "PAY_TYPE_ERROR")
                )
            )
        }
    }

    /*
    * 消耗未完成的Google订单
    * */
    private fun consumePurchases() {
        // Same settling as the Google pay path but logged locally only; a failed query simply
        // yields no data and nothing happens.
        MainScope().launch(Dispatchers.IO) {
            val payer = googlePayer
            payer.queryPurchases().data?.map { purchase ->
                async {
                    //跳过已确认的订单
                    if (purchase.isAcknowledged) return@async
                    //提交中台确认订单
                    val clientOrderID = purchase.accountIdentifiers?.obfuscatedProfileId ?: ""
                    val response = requester.reportBill(clientOrderID, purchase)
                    Log.d(
                        "DrateDorPay", "consumePurchases consumeResponse = $response"
                    )
                    //通知Google确认订单
                    if (response.code != 200) return@async

                    val googleConsumeResponse = payer.consumePurchase(purchase)
                    Log.d(
                        "DrateDorPay", "consumePurchases googleConsumeResponse = $googleConsumeResponse"
                    )
                }
            }?.awaitAll()
        }
    }

    /*
    * 上传事件日志
    * */
    private fun event(key: String, value: String) {
        // Both ids are null when no request is active; result calls this before clearing the
        // request.
        val clientOrderId = request?.orderRequest?.clientOrderId
        val serverOrderId = request?.orderResponse?.serverOrderId
        val time = System.currentTimeMillis()

        requester.log(BaseEvent(clientOrderId, serverOrderId, key, value, time))
        Log.d(
            "DrateDorPay", "event key = $key value = $value"
        )
    }

    /*
    * 跳转用户反馈
    * */
    fun feedback(activity: Activity, userId: String? = null, userName: String? = null) {
        // Both extras are put even when null.
        val intent = Intent(activity, FeedbackActivity::class.java)
        intent.putExtra("userId", userId)
        intent.putExtra("userName", userName)
        activity.startActivity(intent)
    }

    /*
    * 查询Google 内购商品价格
    * */
    @Suppress("unused")
    fun queryGooglePrices(
        skus: List<String>, callback: (prices: List<GoogleQueryBean>) -> Unit
    ) {
        // Uses the client from init; calling this first throws because googlePayer is lateinit.
        googlePayer.queryDetails(skus, callback)
    }

    @Suppress("unused")
    fun queryGoogleSubsPrices(
        skus: List<String>, callback: (prices: List<GoogleQueryBean>) -> Unit
    ) {
        googlePayer.querySubDetails(skus, callback)
    }

    @Suppress("SpellCheckingInspection")
    fun testHttp() {
        // Sends one error report with fixed values and logs the response.
        MainScope().launch(Dispatchers.IO) {
            val response = requester.postError("3123", "321321", "fwefw", "fewfw", "rwer")
            Log.d("DrateDorPay Net Request", response.toString())
        }
    }

    private fun cashier(callback: (List<Cashier>) -> Unit) {}

    /**
     * Status codes are the page statuses 1 to 4 times 1000, which is the mapping onResult relies
     * on.
     */
    const val PAY_STATUS_SUCCESS = 1000 //订单状态 成功
    const val PAY_STATUS_FAIL = 2000 //订单状态 失败
    const val PAY_STATUS_CANCEL = 3000 //订单状态 取消
    const val PAY_STATUS_PENDING = 4000 //订单状态 等待中

    const val PAY_TYPE_PAYSSION = "Payssion" //支付类型 Payssion
    const val PAY_TYPE_LIV = "LivPay" //支付类型 LiV
    const val PAY_TYPE_PAYPAL = "PayPal" //支付类型 PayPal
    const val PAY_TYPE_SITO_BANK = "SitoBank" //支付类型 SitoBank
    const val PAY_TYPE_PAYER_MAX = "PayerMax" //支付类型 PayerMax
    /**
     * pay compares payment.type with these strings exactly; any other value fails at once with
     * PAY_TYPE_ERROR.
     */
    const val PAY_TYPE_GOOGLE = "GooglePay" //支付类型 Google

    const val GOOGLE_PRODUCT_TYPE_INAPP = "inapp" //内购 一次性商品
    const val GOOGLE_PRODUCT_TYPE_SUBS = "subs" //内购 订阅商品

    const val ENV_DEV = "dev"
    /**
     * Default env for init.
     */
    const val ENV_PRO = "pro"
}

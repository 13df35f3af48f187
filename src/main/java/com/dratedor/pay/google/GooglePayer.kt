/*
 * Wraps the Play Billing client so callers can query purchases and product details, launch a
 * purchase, and consume or acknowledge a finished purchase, with every outcome reduced to a
 * BaseResponse holding a numeric code and a name from responseCodeMap. Before each suspend
 * operation, isConnected() lazily opens the billing connection and records its result in shared
 * fields. If the connection fails, the operation returns the connection's code instead of calling
 * the service. Purchase results from the billing flow arrive later through
 * onPurchasesUpdatedListener, not through pay's return value. Price lookups use a callback rather
 * than suspending.
 */
package com.dratedor.pay.google

import android.app.Activity
import android.content.Context
import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.dratedor.pay.base.BaseResponse
import com.dratedor.pay.bean.GoogleQueryBean

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * True only for code 0, the billing OK code, so every custom code defined below (8001, 9001–9003)
 * counts as not ok.
 */
val <T> BaseResponse<T>.ok: Boolean get() = code == 0

class GooglePayer(context: Context) {

  /**
   * isConnected and connectionResponseCode are written only by release and by the listener in
   * startConnection, and are read by every operation to decide whether to reconnect and which code
   * to report.
   */
  private var isConnected = false
  private var connectionResponseCode = 0

  /**
   * Built on first use; the lazy listener it references is also created then, so the declaration
   * order of these two properties does not matter.
   */
  private val billingClient: BillingClient by lazy {
    BillingClient.newBuilder(context)
      .setListener(purchasesUpdatedListener)
      .enablePendingPurchases()
      .build()
  }

  private val purchasesUpdatedListener: PurchasesUpdatedListener by lazy {
    PurchasesUpdatedListener { billingResult, purchases ->
      Log.d(TAG, "GooglePayer_PurchasesUpdatedListener responseCode = ${billingResult.responseCode}")
      // Reads the callback at the moment of each update, so a listener assigned after the client
      // was built still receives results; with none set, the update is only logged.
      onPurchasesUpdatedListener?.invoke(billingResult, purchases)
    }
  }

  /**
   * Assign this before calling pay: it receives the purchase list and result code from the billing
   * flow, which pay itself never reports.
   */
  var onPurchasesUpdatedListener: ((BillingResult, List<Purchase>?) -> Unit)? = null

  companion object {

    private const val TAG = "DrateDorPay"

    private val responseCodeMap = mapOf(
      -2 to "FEATURE_NOT_SUPPORTED",
      -1 to "SERVICE_DISCONNECTED",
      0 to "OK",
      1 to "USER_CANCELED",
      2 to "SERVICE_UNAVAILABLE",
      3 to "BILLING_UNAVAILABLE",
      4 to "ITEM_UNAVAILABLE",
      5 to "DEVELOPER_ERROR",
      6 to "ERROR",
      7 to "ITEM_ALREADY_OWNED",
      8 to "ITEM_NOT_OWNED",
      12 to "NETWORK_ERROR",
      PRODUCT_NOT_FOUND to "PRODUCT_NOT_FOUND",
      PURCHASE_PENDING to "PURCHASE_PENDING",
      PURCHASE_UNSPECIFIED to "PURCHASE_UNSPECIFIED"
    )

    private const val PRODUCT_NOT_FOUND = 8001
    private const val PURCHASE_PENDING = 9002
    private const val PURCHASE_UNSPECIFIED = 9003
    private const val PURCHASE_NOT_ACKNOWLEDGED = 9001

    /**
     * Unmapped codes produce an empty message, while the code itself is still passed through
     * unchanged.
     */
    fun response(responseCode: Int): String {
      return responseCodeMap[responseCode] ?: ""
    }

  }

  suspend fun queryPurchases(): BaseResponse<List<Purchase>?> {
    if (!isConnected()) {
      val responseCode = connectionResponseCode
      return BaseResponse(
        code = responseCode,
        msg = response(responseCode),
        data = null
      )
    }
    // Once connected, the reported code is the connection's code, not the codes of the two
    // purchase queries, whose result codes are only logged.
    val responseCode = connectionResponseCode
    val responseMessage = response(responseCode)
    val inapp = queryPurchasesResult("inapp").purchasesList
    val subs = queryPurchasesResult("subs").purchasesList
    // One-time purchases come first in the combined list, followed by subscriptions.
    val data = inapp + subs
    return BaseResponse(
      code = responseCode,
      msg = responseMessage,
      data = data
    )
  }

  /**
   * 支付
   */
  suspend fun pay(
    activity: Activity,
    productDetails: ProductDetails,
    obfuscatedAccountId: String,
    obfuscatedProfileId: String
  ): BaseResponse<*> {
    if (!isConnected()) {
      val responseCode = connectionResponseCode
      return BaseResponse<Nothing>(
        code = responseCode,
        msg = response(responseCode),
        data = null
      )
    }
    // Only subscriptions carry offer details, so a one-time product gets an empty offer token
    // here; for a subscription the first offer is always chosen.
    val offerToken = productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken ?: ""
    val billingFlowParams = BillingFlowParams.newBuilder()
      .setProductDetailsParamsList(
        listOf(
          BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .setOfferToken(offerToken)
            .build()
        )
      )
      .setObfuscatedAccountId(obfuscatedAccountId)
      .setObfuscatedProfileId(obfuscatedProfileId)
      .build()
    val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
    Log.d(TAG, "GooglePayer_pay responseCode = ${billingResult.responseCode}")
    // This code only says whether the purchase screen was launched; the purchase outcome is
    // delivered to onPurchasesUpdatedListener.
    val responseCode = billingResult.responseCode
    val responseMessage = response(responseCode)
    return BaseResponse<Nothing>(
      code = responseCode,
      msg = responseMessage,
      data = null
    )
  }

  /**
   * 消耗
   */
  suspend fun consumePurchase(purchase: Purchase): BaseResponse<String> {
    // Only the first product of the purchase is used, and it is echoed as data in every response
    // below, including failures.
    val productId = purchase.products.firstOrNull() ?: ""
    if (!isConnected()) {
      val responseCode = connectionResponseCode
      return BaseResponse(responseCode, response(responseCode), productId)
    }
    when (purchase.purchaseState) {
      //已购买
      Purchase.PurchaseState.PURCHASED -> {
        // Looks the product up as one-time first, then as a subscription, to decide between
        // acknowledging and consuming.
        val productDetails = queryProductDetails(productId)
        // If no details are found, or the type is neither value, execution leaves the when and
        // ends at the PRODUCT_NOT_FOUND return at the bottom.
        when (productDetails?.productType) {
          //订阅
          "subs" -> {
            // Subscriptions are acknowledged instead of consumed; an already acknowledged one
            // returns 9001 without calling the service.
            if (!purchase.isAcknowledged) {
              val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
              val billingResult = billingClient.acknowledgePurchase(acknowledgeParams)
              Log.d(TAG, "GooglePayer_consumePurchase billingResult = $billingResult")
              val responseCode = billingResult.responseCode
              val responseMessage = response(responseCode)
              return BaseResponse(responseCode, responseMessage, productId)
            } else {
              //Subscription has already been acknowledged
              val responseCode = PURCHASE_NOT_ACKNOWLEDGED
              val responseMessage = response(responseCode)
              return BaseResponse(responseCode, responseMessage, productId)
            }
          }
          //一次性商品
          "inapp" -> {
            val consumeParams = ConsumeParams.newBuilder()
              .setPurchaseToken(purchase.purchaseToken)
              .build()
            val consumeResult = billingClient.consumePurchase(consumeParams)
            Log.d(TAG, "GooglePayer_consumePurchase consumeResult = $consumeResult")
            val responseCode = consumeResult.billingResult.responseCode
            val responseMessage = response(responseCode)
            return BaseResponse(responseCode, responseMessage, productId)
          }
        }
      }
      //等待中
      Purchase.PurchaseState.PENDING -> {
        // A pending purchase returns 9002 immediately, without looking up the product or
        // contacting the service.
        val responseCode = PURCHASE_PENDING
        return BaseResponse(responseCode, response(responseCode), productId)
      }
      //未指定
      //UNSPECIFIED_STATE
      else -> {
        val responseCode = PURCHASE_UNSPECIFIED
        return BaseResponse(responseCode, response(responseCode), productId)
      }
    }
    val responseCode = PRODUCT_NOT_FOUND
    return BaseResponse(responseCode, response(responseCode), productId)
  }

  /**
   * 获取产品详细信息
   */
  suspend fun queryProductDetails(
    productId: String,
    productType: String?
  ): BaseResponse<ProductDetails?> {
    if (!isConnected()) {
      val responseCode = connectionResponseCode
      return BaseResponse(
        code = responseCode,
        msg = response(responseCode),
        data = null
      )
    }
    // With no type given, both types are tried, and the code is the connection code when found or
    // 8001 when neither lookup returns a product.
    if (productType == null) {
      return queryProductDetails(productId).let {
        val responseCode = if (it != null) connectionResponseCode else PRODUCT_NOT_FOUND
        BaseResponse(
          code = responseCode,
          msg = response(responseCode),
          data = it
        )
      }
    }
    val result = queryProductDetailsResult(productId, productType)
    val billingResponseCode = result.billingResult.responseCode
    val productDetails = result.productDetailsList?.firstOrNull()
    // An empty result with an OK response is reported as PRODUCT_NOT_FOUND
    val responseCode =
      if (productDetails != null || billingResponseCode != BillingClient.BillingResponseCode.OK) billingResponseCode else PRODUCT_NOT_FOUND
    return BaseResponse(
      code = responseCode,
      msg = response(responseCode),
      data = productDetails
    )
  }

  /**
   * 结束连接
   */
  fun release() {
    // Clearing the flag makes the next operation call startConnection again.
    billingClient.endConnection()
    isConnected = false
  }

  /**
   * 查询一次性商品价格
   */
  fun queryDetails(skus: List<String>, callback: (prices: List<GoogleQueryBean>) -> Unit) {
    queryPrices(skus, "inapp", callback)
  }

  /**
   * 查询订阅商品价格 (the first pricing phase of the first offer)
   */
  fun querySubDetails(skus: List<String>, callback: (prices: List<GoogleQueryBean>) -> Unit) {
    queryPrices(skus, "subs", callback)
  }

  private fun queryPrices(
    skus: List<String>,
    productType: String,
    callback: (prices: List<GoogleQueryBean>) -> Unit
  ) {
    // Runs on the IO dispatcher, so the callback is also invoked on an IO thread, not the main
    // thread.
    MainScope().launch(Dispatchers.IO) {
      // Without a connection, the callback still fires once, with an empty list.
      if (!isConnected()) return@launch callback(emptyList())
      val productList = skus.map {
        QueryProductDetailsParams.Product.newBuilder()
          .setProductId(it)
          .setProductType(productType)
          .build()
      }
      val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
      // mapNotNull drops products without the expected offer details, so the result can be shorter
      // than skus; the query's response code is not checked.
      val prices = billingClient.queryProductDetails(params).productDetailsList.orEmpty().mapNotNull { details ->
        if (productType == "inapp") {
          details.oneTimePurchaseOfferDetails?.let {
            GoogleQueryBean(details.productId, it.formattedPrice, it.priceAmountMicros, it.priceCurrencyCode)
          }
        } else {
          // A subscription is priced by the first pricing phase of its first offer, which may be a
          // trial or introductory phase rather than the regular price.
          details.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.let {
            // priceAmountMicros is the price times one million, e.g. 1990000 for a formatted price
            // of 1.99.
            GoogleQueryBean(details.productId, it.formattedPrice, it.priceAmountMicros, it.priceCurrencyCode)
          }
        }
      }
      callback(prices)
    }
  }

  private suspend fun startConnection(): Int {
    // Suspends until the first setup callback arrives and returns its response code.
    return suspendCoroutine { continuation ->
      var isResumed = false
      val listener = object : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
          Log.d(TAG, "GooglePayer_onBillingSetupFinished responseCode = ${billingResult.responseCode} isResumed = $isResumed")
          connectionResponseCode = billingResult.responseCode
          isConnected = billingResult.responseCode == BillingClient.BillingResponseCode.OK
          // The listener stays registered, so setup can finish again after a reconnect; this guard
          // keeps the continuation from being resumed a second time, which would throw.
          if (!isResumed){
            isResumed = true
            continuation.resume(billingResult.responseCode)
          }
        }

        // The flag is cleared so the next operation reconnects; -1 is the SERVICE_DISCONNECTED
        // code in responseCodeMap.
        override fun onBillingServiceDisconnected() {
          Log.d(TAG, "GooglePayer_onBillingServiceDisconnected")
          connectionResponseCode = -1
          isConnected = false
        }
      }
      billingClient.startConnection(listener)
    }
  }

  private suspend fun queryProductDetailsResult(
    productId: String,
    productType: String
  ): ProductDetailsResult {
    Log.d(TAG, "GooglePayer_queryProductDetails productId = $productId productType = $productType")
    val productList = mutableListOf(
      QueryProductDetailsParams.Product.newBuilder()
        .setProductId(productId)
        .setProductType(productType)
        .build()
    )
    val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
      .setProductList(productList)
      .build()
    // The result is returned unchanged; apply is used only to log the response code, the product
    // count, and the first product's fields.
    return billingClient.queryProductDetails(
      queryProductDetailsParams
    ).apply {
      Log.d(
        TAG,
        "GooglePayer_queryProductDetails responseCode = ${billingResult.responseCode} size = ${productDetailsList?.size}"
      )
      productDetailsList?.firstOrNull()?.apply {
        Log.d(
          TAG,
          "GooglePayer_productDetails name = ${name} title = ${title} description = ${description}"
        )
        oneTimePurchaseOfferDetails?.apply {
          Log.d(
            TAG,
            "GooglePayer_oneTimePurchaseOfferDetails formattedPrice = ${formattedPrice} priceCurrencyCode = ${priceCurrencyCode} priceAmountMicros = ${priceAmountMicros}"
          )
        }
      }
    }
  }

  /**
   * The subscription query runs only when the one-time query yields nothing, so a subscription
   * product costs two service calls.
   */
  private suspend fun queryProductDetails(productId: String): ProductDetails? {
    return queryProductDetailsResult(productId, "inapp")
      .productDetailsList
      ?.firstOrNull()
      ?: queryProductDetailsResult(productId, "subs")
        .productDetailsList
        ?.firstOrNull()
  }

  private suspend fun queryPurchasesResult(productType: String): PurchasesResult {
    Log.d(TAG, "GooglePayer_queryPurchases productType = $productType")
    val queryPurchasesParams = QueryPurchasesParams.newBuilder()
      .setProductType(productType)
      .build()
    // The result is returned as is, with only its code and purchase count logged.
    return billingClient.queryPurchasesAsync(queryPurchasesParams)
      .apply {
        Log.d(
          TAG,
          "GooglePayer_queryPurchases responseCode = ${billingResult.responseCode} size = ${purchasesList.size}"
        )
      }
  }

  private suspend fun isConnected(): Boolean {
    if (!isConnected) {
      // startConnection's return value is unused here; its listener has already stored the code in
      // connectionResponseCode and set the flag that is returned below.
      startConnection()
    }
    return isConnected
  }

}

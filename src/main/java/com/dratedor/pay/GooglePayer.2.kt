package com.dratedor.pay

import android.app.Activity
import android.content.Context
import android.util.Log

import c2.b_2
import c2.c0_2
import c2.d0_2
import c2.e0_2
import c2.g0_2
import c2.j_2
import c2.m_2
import c2.p_2
import c2.q_2
import c2.x_2
import c2.z_2

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.a_2

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class GooglePayer(context: Context) {

  private var isConnected = false
  private var connectionResponseCode = 0

  /**
   * Lazy, so the purchasesUpdatedListener declared below is already usable when the client is
   * built. An eager property here would read it before it is initialised.
   */
  private val billingClient: j_2 by lazy {
    j_2.j(context)
      .e(purchasesUpdatedListener)
      .c()
      .a()
  }

  private val purchasesUpdatedListener: d0_2 by lazy {
    d0_2 { billingResult, mutableList ->
      Log.d(TAG, "GooglePayer_PurchasesUpdatedListener responseCode = ${billingResult.b()}")
      // If no callback has been set, purchase updates are only logged and then dropped. Set it
      // before calling pay.
      onPurchasesUpdatedListener?.invoke(billingResult, mutableList)
    }
  }

  var onPurchasesUpdatedListener: ((a_2, List<Purchase>?) -> Unit)? = null

  companion object {

    private const val TAG = "DrateDorPay"

    /**
     * The custom codes 8001, 9001, 9002 and 9003 sit outside the library range of -2 to 12, so
     * they never collide with it. As const vals they are inlined, so using them here before their
     * declarations is fine.
     */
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
     * Any code not in the map, PURCHASE_NOT_ACKNOWLEDGED included, yields an empty message.
     */
    fun response(responseCode: Int): String {
      return responseCodeMap[responseCode] ?: ""
    }

  }

  suspend fun queryPurchases(): BaseResponse<List<Purchase>?> {
    if (!isConnected()) {
      val responseCode = connectionResponseCode
      return BaseResponse(
        responseCode = responseCode,
        responseMessage = response(responseCode),
        data = null
      )
    }
    // Connected here, so this is the setup code, 0. The codes of the two purchase queries are not
    // reported.
    val responseCode = connectionResponseCode
    val responseMessage = response(responseCode)
    val inapp = queryPurchasesResult("inapp").b()
    val subs = queryPurchasesResult("subs").b()
    val data = inapp + subs
    return BaseResponse(
      responseCode = responseCode,
      responseMessage = responseMessage,
      data = data
    )
  }

  /**
   * 支付
   */
  suspend fun pay(
    activity: Activity,
    productDetails: x_2,
    obfuscatedAccountId: String,
    obfuscatedProfileId: String
  ): BaseResponse<*> {
    if (!isConnected()) {
      val responseCode = connectionResponseCode
      return BaseResponse<Nothing>(
        responseCode = responseCode,
        responseMessage = response(responseCode),
        data = null
      )
    }
    // If the product has no offer list, an empty token is passed.
    val offerToken = productDetails.f()?.firstOrNull()?.d() ?: ""
    val billingFlowParams = p_2.a()
      .d(
        listOf(
          p_2.b_2.a()
            .c(productDetails)
            .b(offerToken)
            .a()
        )
      )
      .b(obfuscatedAccountId)
      .c(obfuscatedProfileId)
      .a()
    // This reflects only the launch of the flow. The final outcome of the purchase arrives through
    // onPurchasesUpdatedListener.
    val billingResult = billingClient.i(activity, billingFlowParams)
    Log.d(TAG, "GooglePayer_pay responseCode = ${billingResult.b()}")
    val responseCode = billingResult.b()
    val responseMessage = response(responseCode)
    return BaseResponse<Nothing>(
      responseCode = responseCode,
      responseMessage = responseMessage,
      data = null
    )
  }

  /**
   * 消耗
   */
  suspend fun consumePurchase(purchase: Purchase): BaseResponse<String> {
    // With no products, "" is used as the id and is also echoed back in every result.
    val productId = purchase.f().firstOrNull() ?: ""
    if (!isConnected()) {
      val responseCode = connectionResponseCode
      return BaseResponse(responseCode, response(responseCode), productId)
    }
    when (purchase.g()) {
      //已购买
      1 -> {
        // The type is not taken from the purchase. It is found by trying "inapp" first and then
        // "subs".
        val productDetails = queryProductDetails(productId)
        when (productDetails?.e()) {
          //订阅
          "subs" -> {
            if (!purchase.l()) {
              val consumeParams = b_2.b()
                .b(purchase.i())
                .a()
              val billingResult = c2.l_2.a(billingClient, consumeParams)
              Log.d(TAG, "GooglePayer_consumePurchase billingResult = $billingResult")
              val responseCode = billingResult.b()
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
            val consumeParams = q_2.b()
              .b(purchase.i())
              .a()
            val consumeResult = c2.l_2.b(billingClient, consumeParams)
            Log.d(TAG, "GooglePayer_consumePurchase consumeResult = $consumeResult")
            val responseCode = consumeResult.a().b()
            val responseMessage = response(responseCode)
            return BaseResponse(responseCode, responseMessage, productId)
          }
        }
      }
      //等待中
      2 -> {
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
    // Reached when no details are found under either type, or the type is neither "subs" nor
    // "inapp".
    val responseCode = PRODUCT_NOT_FOUND
    return BaseResponse(responseCode, response(responseCode), productId)
  }

  /**
   * 获取产品详细信息
   */
  suspend fun queryProductDetails(
    productId: String,
    productType: String?
  ): BaseResponse<x_2?> {
    if (!isConnected()) {
      val responseCode = connectionResponseCode
      return BaseResponse(
        responseCode = responseCode,
        responseMessage = response(responseCode),
        data = null
      )
    }
    if (productType == null) {
      return queryProductDetails(productId).let {
        // The fallback lookup gives no billing code, so a hit reports the connection code, 0, and
        // a miss reports 8001.
        val responseCode = if (it != null) connectionResponseCode else PRODUCT_NOT_FOUND
        BaseResponse(
          responseCode = responseCode,
          responseMessage = response(responseCode),
          data = it
        )
      }
    }
    val result = queryProductDetailsResult(productId, productType)
    val billingResponseCode = result.a().b()
    val productDetails = result.b()?.firstOrNull()
    // An empty result with an OK response is reported as PRODUCT_NOT_FOUND
    val responseCode =
      if (productDetails != null || billingResponseCode != 0) billingResponseCode else PRODUCT_NOT_FOUND
    return BaseResponse(
      responseCode = responseCode,
      responseMessage = response(responseCode),
      data = productDetails
    )
  }

  private suspend fun startConnection(): Int {
    // The setup callback may fire more than once. isResumed stops a second resume, which would
    // throw IllegalStateException.
    return suspendCoroutine { continuation ->
      var isResumed = false
      val listener = object : m_2 {
        override fun onBillingSetupFinished(billingResult: a_2) {
          Log.d(TAG, "GooglePayer_onBillingSetupFinished responseCode = ${billingResult.b()} isResumed = $isResumed")
          // The listener stays registered after resuming, so later disconnects still clear
          // isConnected and the next call reconnects.
          connectionResponseCode = billingResult.b()
          isConnected = billingResult.b() == 0
          billingResult.b()
          if (!isResumed){
            isResumed = true
            continuation.resume(billingResult.b())
          }
        }

        override fun onBillingServiceDisconnected() {
          Log.d(TAG, "GooglePayer_onBillingServiceDisconnected")
          // -1 matches SERVICE_DISCONNECTED, so callers see that message until a reconnect
          // succeeds.
          connectionResponseCode = -1
          isConnected = false
        }
      }
      billingClient.p(listener)
    }
  }

  private suspend fun queryProductDetailsResult(
    productId: String,
    productType: String
  ): z_2 {
    Log.d(TAG, "GooglePayer_queryProductDetails productId = $productId productType = $productType")
    val productList = mutableListOf(
      e0_2.b_2.a()
        .b(productId)
        .c(productType)
        .a()
    )
    val queryProductDetailsParams = e0_2.a()
      .b(productList)
      .a()
    return c2.l_2.c(
      billingClient,
      queryProductDetailsParams
    ).apply {
      Log.d(
        TAG,
        "GooglePayer_queryProductDetails responseCode = ${a().b()} size = ${b()?.size}"
      )
      b()?.firstOrNull()?.apply {
        Log.d(
          TAG,
          "GooglePayer_productDetails name = ${b()} title = ${g()} description = ${a()}"
        )
        c()?.apply {
          Log.d(
            TAG,
            "GooglePayer_oneTimePurchaseOfferDetails formattedPrice = ${a()} priceCurrencyCode = ${c()} priceAmountMicros = ${b()}"
          )
        }
      }
    }
  }

  /**
   * In the worst case this takes two round trips. "subs" is queried only when "inapp" returns
   * nothing.
   */
  private suspend fun queryProductDetails(productId: String): x_2? {
    return queryProductDetailsResult(productId, "inapp")
      .b()
      ?.firstOrNull()
      ?: queryProductDetailsResult(productId, "subs")
        .b()
        ?.firstOrNull()
  }

  private suspend fun queryPurchasesResult(productType: String): c0_2 {
    Log.d(TAG, "GooglePayer_queryPurchases productType = $productType")
    val queryPurchasesParams = g0_2.a()
      .b(productType)
      .a()
    return c2.l_2.d(billingClient, queryPurchasesParams)
      .apply {
        Log.d(
          TAG,
          "GooglePayer_queryPurchases responseCode = ${a().b()} size = ${b().size}"
        )
      }
  }

  /**
   * Connects lazily on every call while disconnected. After a failed setup, isConnected stays
   * false and connectionResponseCode holds the failure code, which callers return.
   */
  private suspend fun isConnected(): Boolean {
    if (!isConnected) {
      startConnection()
    }
    return isConnected
  }

}

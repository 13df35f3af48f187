// Stand-in for Google Play Billing (com.android.billingclient.api): a plain store on this device,
// kept by BillingStandIn. The client connects with OK and answers product queries from the
// catalogue that the host registers. It holds no purchases but those a test makes it issue, and it
// answers unpaid: every billing flow ends USER_CANCELED unless a test's own call sets the answer.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

class BillingResult(val responseCode: Int) {
    override fun toString() = "BillingResult(responseCode=$responseCode)"
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class BillingClient private constructor(
    private val context: Context,
    private val listener: PurchasesUpdatedListener
) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * enablePendingPurchases does nothing, and build never requires it, whereas the library's
         * build throws when pending purchases were not enabled.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(context, checkNotNull(listener) { "a PurchasesUpdatedListener is required" })
    }

    fun startConnection(listener: BillingClientStateListener) {
        // This calls back with OK at once, inside the call; the library answers later, after
        // binding to the Play Store service, and may report an error.
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    /**
     * This does nothing, whereas the library closes its service connection.
     */
    fun endConnection() {}

    /** Answers OK; the flow's outcome then reaches the purchases listener on the main thread. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // No purchase screen is shown and the activity goes unused; the library shows Google
        // Play's purchase dialog over that activity.
        val answer = BillingStandIn.takeFlowAnswer()
        val purchases = if (answer == BillingResponseCode.OK) {
            val productId = params.productDetailsParamsList.first().productDetails.productId
            mutableListOf(
                BillingStandIn.issuePurchase(
                    productId, params.obfuscatedAccountId, params.obfuscatedProfileId, context.packageName
                )
            )
        } else {
            null
        }
        Handler(Looper.getMainLooper()).post { listener.onPurchasesUpdated(BillingResult(answer), purchases) }
        return BillingResult(BillingResponseCode.OK)
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams) = ProductDetailsResult(
    BillingResult(BillingClient.BillingResponseCode.OK),
    params.productList.mapNotNull { BillingStandIn.product(it.productId, it.productType) }
)

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams) = PurchasesResult(
    BillingResult(BillingClient.BillingResponseCode.OK), BillingStandIn.owned(params.productType)
)

suspend fun BillingClient.consumePurchase(params: ConsumeParams) =
    ConsumeResult(BillingStandIn.consume(params.purchaseToken), params.purchaseToken)

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams) =
    BillingStandIn.acknowledge(params.purchaseToken)

/** The store of the device: its catalogue, the purchases it issued and the next flow's answer. */
object BillingStandIn {
    private val catalogue = LinkedHashMap<String, ProductDetails>()
    private val issued = HashMap<String, Purchase>()
    private val owned = LinkedHashMap<String, Purchase>()
    private var flowAnswer = BillingClient.BillingResponseCode.USER_CANCELED

    /** The host's part: a product of the store (type "inapp" or "subs", with one pricing phase). */
    @Synchronized
    fun addProduct(id: String, type: String, title: String, price: String, micros: Long, currency: String) {
        val subscription = if (type == "subs") {
            listOf(
                ProductDetails.SubscriptionOfferDetails(
                    "offer-$id",
                    ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase(price, micros, currency)))
                )
            )
        } else {
            null
        }
        val oneTime = if (type == "subs") null else ProductDetails.OneTimePurchaseOfferDetails(price, micros, currency)
        catalogue[id] = ProductDetails(id, type, title, title, title, oneTime, subscription)
    }

    /** A test's own call: the answer of the next billing flow; OK issues a purchase. */
    @Synchronized
    fun answerNextFlow(responseCode: Int) {
        flowAnswer = responseCode
    }

    @Synchronized
    internal fun takeFlowAnswer(): Int =
        flowAnswer.also { flowAnswer = BillingClient.BillingResponseCode.USER_CANCELED }

    /** A purchase that the store holds until it is consumed; a test may call it to make one. */
    @Synchronized
    fun issuePurchase(
        productId: String,
        accountId: String?,
        profileId: String?,
        packageName: String,
        state: Int = Purchase.PurchaseState.PURCHASED
    ): Purchase {
        val token = UUID.randomUUID().toString()
        val purchase = Purchase(
            "GPA.${token.take(8)}", packageName, listOf(productId), System.currentTimeMillis(), state, token,
            AccountIdentifiers(accountId, profileId), 1
        )
        issued[token] = purchase
        owned[token] = purchase
        return purchase
    }

    /** Whether the store issued the purchase token for the product. */
    @Synchronized
    fun isIssued(purchaseToken: String, productId: String) = issued[purchaseToken]?.products?.contains(productId) == true

    @Synchronized
    internal fun product(id: String, type: String) = catalogue[id]?.takeIf { it.productType == type }

    @Synchronized
    internal fun owned(type: String) =
        owned.values.filter { (catalogue[it.products.first()]?.productType ?: "inapp") == type }

    @Synchronized
    internal fun consume(token: String) = BillingResult(
        if (owned.remove(token) != null) BillingClient.BillingResponseCode.OK
        else BillingClient.BillingResponseCode.ITEM_NOT_OWNED
    )

    @Synchronized
    internal fun acknowledge(token: String): BillingResult {
        val purchase = owned[token] ?: return BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
        purchase.isAcknowledged = true
        return BillingResult(BillingClient.BillingResponseCode.OK)
    }
}

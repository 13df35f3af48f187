// Stand-in for Google Play Billing's purchase (com.android.billingclient.api.Purchase); see
// BillingClient.kt.
package com.android.billingclient.api

/**
 * The library builds a Purchase from JSON and a signature; this stub takes its fields directly.
 */
class Purchase(
    val orderId: String?,
    val packageName: String,
    val products: List<String>,
    val purchaseTime: Long,
    val purchaseState: Int,
    val purchaseToken: String,
    val accountIdentifiers: AccountIdentifiers?,
    val quantity: Int
) {
    var isAcknowledged = false
        internal set

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    override fun toString() = "Purchase(products=$products, purchaseState=$purchaseState, purchaseToken=$purchaseToken)"
}

class AccountIdentifiers(val obfuscatedAccountId: String?, val obfuscatedProfileId: String?)

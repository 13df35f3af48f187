// Stand-in for the UID2 Android SDK (com.uid2.UID2Manager): no ad-identity service can be reached
// here. generateIdentity derives the advertising token from the identifier and the subscription
// with a hash, keeps it as the current identity and hands it to onResult; nothing goes on the net.
package com.uid2

import android.content.Context
import com.uid2.data.IdentityRequest
import java.security.MessageDigest
import java.util.Base64

class UID2Manager private constructor(
    /** The server URL given to init, or null for the default server. */
    val serverUrl: String?
) {

    var advertisingToken: String? = null
        private set

    fun generateIdentity(
        identityRequest: IdentityRequest,
        subscriptionId: String,
        publicKey: String,
        onResult: (GenerateIdentityResult) -> Unit
    ) {
        val identity = "${identityRequest.javaClass.simpleName}:${identityRequest.data}:$subscriptionId:$publicKey"
        val digest = MessageDigest.getInstance("SHA-256").digest(identity.toByteArray(Charsets.UTF_8))
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
        // onResult runs before generateIdentity returns. The SDK calls it only after its request
        // to the UID2 service answers, and that request can fail.
        advertisingToken = token
        onResult(GenerateIdentityResult(token))
    }

    fun resetIdentity() {
        advertisingToken = null
    }

    companion object {
        private var instance: UID2Manager? = null

        @JvmStatic
        @JvmOverloads
        @Synchronized
        fun init(context: Context, serverUrl: String? = null) {
            check(instance == null) { "UID2Manager is already initialized" }
            instance = UID2Manager(serverUrl)
        }

        @JvmStatic
        fun isInitialized(): Boolean = instance != null

        @JvmStatic
        fun getInstance(): UID2Manager =
            instance ?: throw IllegalStateException("UID2Manager.init must be called first")
    }
}

/** What generateIdentity hands its callback. */
class GenerateIdentityResult(val advertisingToken: String) {
    override fun toString() = "Success(advertisingToken=$advertisingToken)"
}

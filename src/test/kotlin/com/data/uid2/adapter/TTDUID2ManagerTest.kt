/*
 * Drives the TTDUID2Manager singleton through startUID2 with different option maps and collects
 * each callback string in values. One test follows a delivered token through resetIdentity. The
 * other checks which identifier wins, what the first start fixes, and the refusals for missing
 * input.
 */
package com.data.uid2.adapter

import com.uid2.UID2Manager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TTDUID2ManagerTest {

    private val manager = TTDUID2Manager.getInstance()
    private val context = RuntimeEnvironment.getApplication()
    private val values = ArrayList<String>()
    private val server = mapOf("ttd_server_url" to "http://127.0.0.1:9/uid2")

    /**
     * Clears values first, so the return is this start's last callback, or null when none has
     * arrived by the time startUID2 returns.
     */
    private fun start(options: Map<String, String>?, subscriptionId: String? = "sub-1"): String? {
        values.clear()
        manager.startUID2(context, subscriptionId, "key-1", options, values::add)
        return values.lastOrNull()
    }

    @Test
    fun startDeliversATokenThatIsResetAndGeneratedAgain() {
        val delivered = start(server + ("ttd_email" to "mia@example.com"))!!
        // The token is cut out of the delivered text, so the test holds for any token value.
        val token = delivered.substringAfter("advertisingToken=").removeSuffix(")")
        assertEquals("Success(advertisingToken=$token)", delivered)
        assertEquals(token, manager.advertisingToken)

        manager.resetIdentity()
        values.clear()
        assertNull(manager.advertisingToken)
        // The list was cleared after the reset, so this entry comes from generating the identity
        // again, and its text equals the first delivery.
        assertEquals(listOf(delivered), values)
    }

    @Test
    fun theFirstIdentifierAndTheFirstStartCount() {
        val phone = start(server + ("ttd_phone" to "+15550100"))
        val phoneHash = start(mapOf("ttd_phone_hash" to "aGFzaA=="))
        val email = start(mapOf("ttd_email" to "mia@example.com"))
        assertNotEquals(phone, phoneHash)
        assertNotEquals(phoneHash, email)
        val all = mapOf("ttd_phone" to "+15550100", "ttd_phone_hash" to "aGFzaA==", "ttd_email" to "mia@example.com", "ttd_email_hash" to "x")
        // With all four identifiers set, phone wins. Without phone, the phone hash wins. Empty
        // phone values count as absent, so email comes next.
        assertEquals(phone, start(all))
        assertEquals(phoneHash, start(all - "ttd_phone"))
        assertEquals(email, start(all + ("ttd_phone" to "") + ("ttd_phone_hash" to "")))
        assertNotEquals(email, start(mapOf("ttd_email_hash" to "x")))

        start(mapOf("ttd_test" to "1", "ttd_email" to "mia@example.com"))
        // A start with ttd_test delivers the same text as the email start, and the server URL
        // stays the one given by the first start.
        assertEquals(listOf(email), values)
        assertEquals("http://127.0.0.1:9/uid2", UID2Manager.getInstance().serverUrl)

        assertEquals("Email、EmailHash、Phone、PhoneHash 至少有一个要设置", start(emptyMap()))
        assertEquals("Email、EmailHash、Phone、PhoneHash 至少有一个要设置且不能为空", start(mapOf("ttd_email" to "")))
        assertEquals("SubscriptionId or publicKey can't Empty", start(mapOf("ttd_email" to "x"), subscriptionId = ""))
        // A null context is reported even with an empty option map, so it is checked before the
        // identifiers.
        manager.startUID2(null, "sub-1", "key-1", emptyMap()) { values += it }
        assertEquals("context == null", values.last())
        // No log line under the manager's tag may contain the raw phone number or email given
        // above.
        assertTrue(ShadowLog.getLogsForTag("TTDUID2Manager").none { "+15550100" in it.msg || "mia@example.com" in it.msg })
    }
}

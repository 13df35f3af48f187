/*
 * Checks that Base64Util and AESEncryptor each round-trip a sample text. Base64Util must not
 * restore the text when it is decoded with a different salt. AESEncryptor must return null for
 * input that is not hex instead of throwing.
 */
package com.gallatia.outseamh.yn

import com.dratedor.pay.utils.AESEncryptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CodecTest {

    private val text = "order C1001: 9.99 USD, paid by PayPal for user u42 (Mia) on the first of the month"

    @Test
    fun base64UtilRestoresTheTextOnlyWithItsSalt() {
        assertEquals(text, Base64Util.decodeSaltToString(Base64Util.encodeSaltToString(text)))
        assertNotEquals(text, Base64Util.decodeToString(Base64Util.encodeToString(text, "salt"), "another salt"))
    }

    @Test
    fun aesEncryptorRestoresItsOwnHexOnly() {
        val aes = AESEncryptor(Host.appIv, Host.appKey)
        assertEquals(text, aes.decrypt(aes.encrypt(text)!!))
        assertNull(aes.decrypt("not hex"))
    }
}

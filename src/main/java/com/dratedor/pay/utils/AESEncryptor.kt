/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a key and IV taken
 * from the constructor strings as UTF-8 bytes. The two private helpers convert between bytes and
 * lowercase hex, so ciphertext moves as a hex string. Encrypt and decrypt each build a fresh
 * cipher per call and share no mutable state. Both return null when any step throws.
 */
package com.dratedor.pay.utils

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AESEncryptor(private val iv: String, private val key: String) {

    private val algorithm = "AES"
    private val transformation = "AES/CBC/PKCS5Padding"

    private fun parseByte2HexStr(bs: ByteArray): String {
        val sk = StringBuilder()
        for (i in bs.indices) {
            // Masking with 0xFF keeps negative bytes from sign-extending, so byte -1 gives "ff",
            // and 0x0F gives "f", which is padded to "0f".
            var hex: String = Integer.toHexString(bs[i].toInt() and 0xFF)
            if (hex.length == 1)  hex = "0$hex"

            sk.append(hex)
        }

        return sk.toString()
    }

    /**
     * Reads two hex characters per byte, so a trailing odd character is dropped by the integer
     * division; empty input returns null.
     */
    private fun parseHexStr2Byte(sk: String): ByteArray? {
        if (sk.isEmpty()) return null

        val bs = ByteArray(sk.length / 2)
        for (i in 0 until sk.length / 2) {
            val m: Int = sk.substring(i * 2, i * 2 + 1).toInt(16)
            val n: Int = sk.substring(i * 2 + 1, i * 2 + 2).toInt(16)
            // For example, "a3" gives m=10 and n=3, so bt=163, stored as the byte -93.
            val bt: Int = m * 16 + n

            bs[i] = bt.toByte()
        }

        return bs
    }

    /**
     * Expects the hex text that encrypt produces; malformed hex, a wrong key or bad padding all
     * end in the catch and return null.
     */
    fun decrypt(value: String): String? {
        return try {
            val bs = parseHexStr2Byte(value)

            // The key and IV strings are used directly as raw bytes, so AES needs 16, 24 or 32 key
            // bytes and 16 IV bytes, or init throws.
            val keyspec = SecretKeySpec(key.toByteArray(Charsets.UTF_8), algorithm)
            val cpr = Cipher.getInstance(transformation)
            val ivspec = IvParameterSpec(iv.toByteArray(Charsets.UTF_8))
            cpr.init(Cipher.DECRYPT_MODE, keyspec, ivspec)

            val result = cpr.doFinal(bs)
            String(result, Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun encrypt(value: String): String? {
        var str: String? = null
        try {
            val keyspec = SecretKeySpec(key.toByteArray(Charsets.UTF_8), algorithm)
            val cpr = Cipher.getInstance(transformation)
            val ivspec = IvParameterSpec(iv.toByteArray(Charsets.UTF_8))
            cpr.init(Cipher.ENCRYPT_MODE, keyspec, ivspec)

            val inBytes = value.toByteArray(Charsets.UTF_8)
            val outBytes = cpr.doFinal(inBytes)

            // Each ciphertext byte becomes two hex characters, so the output has twice the
            // ciphertext length.
            str = parseByte2HexStr(outBytes)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return str
    }

}

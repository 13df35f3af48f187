/*
 * Text is encoded in two Base64 layers with a salt string spread between them. Encoding
 * Base64-encodes the text, inserts the salt's characters into the encoded text at a fixed stride,
 * then Base64-encodes the result again. Decoding does one Base64 decode, deletes the salt
 * characters at the matching positions, then decodes again. The one-argument pair uses mSalt, and
 * the two-argument pair takes the salt from the caller. Each salted method catches exceptions,
 * prints the stack trace and returns an empty string.
 */
package com.gallatia.outseamh.yn

import android.os.Build
import android.util.Base64
import java.nio.charset.StandardCharsets
import kotlin.math.ceil

object Base64Util {

    /**
     * 默认盐值，插入到Base64字符串中
     */
    const val mSalt =
            "VeERTbXBpTWpWdFNXcHdkV1JYZUhObVUzZzNTVzVTTldOSFZXbFBha2x6U1cxc2FtS"

    /**
     * 标准的base64加密，低于API 26时返回空字符串
     */
    fun  encodeToString(str: String): String {
        var eInfo = ""
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Base64.DEFAULT appends a line break, and that break counts toward the length the
                // salt stride is computed from.
                eInfo = Base64.encodeToString(str.toByteArray(StandardCharsets.UTF_8), Base64.DEFAULT)
            }
            return  eInfo
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return eInfo
    }

    /**
     * 标准的base64解码
     */
    private fun  decodeToString(str: String): String {
        var dInfo = ""
        try {
            val decodeToByte = Base64.decode(str.toByteArray(StandardCharsets.UTF_8), Base64.DEFAULT)
            dInfo = String(decodeToByte, Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return dInfo
    }
    /**
     * 在Base64字符串中插入字符串盐值,并再做一次加密
     */
    fun encodeSaltToString(str: String): String {
        try {
            val eInfo = encodeToString(str)
            val stringBuilder = StringBuilder(eInfo)
            // The stride is ceil(L / S), where L is the encoded length and S the salt length.
            // Inserting at step * i in the growing builder puts salt char i after i * (step - 1)
            // original chars. Example: with L = 8 and S = 4 the step is 2, inserts go at 0, 2, 4
            // and 6, and the text becomes 12 chars: s0 a s1 b s2 c s3 d e f g h.
            val step = ceil(stringBuilder.length.toDouble().div(mSalt.length)).toInt()
            mSalt.indices.forEach {
                stringBuilder.insert((step * it), mSalt[it])
            }
            return encodeToString(stringBuilder.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return  ""

    }

    /**
     * 去除字符串中的盐值
     */
    fun decodeSaltToString(str: String?): String {
        try {
            if (str == null) return  ""
            val decodeToString = decodeToString(str)
            val stringBuilder = StringBuilder(decodeToString)
            // The salted length is L + S, so (L + S - S) / S gives back the encoder's stride, (12
            // - 4) / 4 = 2 in the example. Each deletion shifts the later salt chars left by one,
            // so salt char i sits at step * i - i, and the deletions go at 0, 1, 2 and 3.
            val step = ceil((stringBuilder.length.toDouble().minus(mSalt.length)).div(mSalt.length)).toInt()
            mSalt.indices.forEach {
                stringBuilder.deleteCharAt((step * it).minus(it))
            }
            return decodeToString(stringBuilder.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return  ""
    }

    /*********************************** 自定义 **************************************/


    /**
     * 在Base64字符串中插入字符串盐值,并再做一次加密
     */
    fun encodeToString(str: String, salt: String): String {
        try {
            val eInfo = encodeToString(str)
            val stringBuilder = StringBuilder(eInfo)
            // With an empty salt the division yields Infinity or NaN, but the loop has no indices
            // to visit, so the output is plain double Base64.
            val step = ceil(stringBuilder.length.toDouble().div(salt.length)).toInt()
            salt.indices.forEach {
                stringBuilder.insert((step * it), salt[it])
            }
            return encodeToString(stringBuilder.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return  ""
    }

    /**
     * 去除字符串中的盐值
     */
    fun decodeToString(str: String, salt: String): String {
        try {
            val decodeToString = decodeToString(str)
            val stringBuilder = StringBuilder(decodeToString)
            val step = ceil((stringBuilder.length.toDouble().minus(salt.length)).div(salt.length)).toInt()
            salt.indices.forEach {
                stringBuilder.deleteCharAt((step * it).minus(it))
            }
            // The stride and the salt-stripped text are written to standard output on every call.
            println("当前的长度为:$step---转码切割后的数据：${stringBuilder.toString()}")
            return decodeToString(stringBuilder.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return  ""
    }

}

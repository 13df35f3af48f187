package com.dratedor.pay.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.Locale
import java.util.UUID

/**
 * Each getter reads the current value on every access. A locale change therefore appears in the
 * Language header of the next request.
 */
object SystemUtils {

    // 获取32位的uuid值
    val UUID32: String
        get() = UUID.randomUUID().toString().replace("-", "")

    /**
     * 获取系统语言
     * String: 返回当前系统语言
     */
    val systemLanguage: String
        get() = Locale.getDefault().language

    /**
     * 获取所有支持的系统语言列表
     * Array<Locale>: 返回所有支持的 Locale 列表
     */
    val systemLanguageList: Array<Locale>
        get() = Locale.getAvailableLocales()

    /**
     * 获取设备当前版本
     * String: 返回当前设备系统版本
     */
    val release: String
        get() = Build.VERSION.RELEASE

    /**
     * 获取当前设备型号
     * String: 返回当前设备型号
     */
    val model: String
        get() = Build.MODEL

    /**
     * 获取当前设备品牌
     * String: 返回当前设备品牌
     */
    val brand: String
        get() = Build.BRAND

    /**
     * 获取当前设备的 AndroidId
     * @param context 上下文对象，用于获取 ContentResolver
     * @return 设备的 AndroidId
     */
    fun getAndroidId(context: Context): String {
        // Looks up the ANDROID_ID key through the System settings table.
        return Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }
}

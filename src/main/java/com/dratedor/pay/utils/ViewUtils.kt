/*
 * Extension and helper functions for Android views: click throttling, soft keyboard control,
 * status bar padding, screen size lookups and rendering a view to a bitmap.
 * getBottomKeyboardHeight builds on getAccurateScreenDpi, and paddingTopByStatusBar builds on
 * getStatusBarHeight.
 */
package com.dratedor.pay.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.DisplayMetrics
import android.view.View
import android.view.inputmethod.InputMethodManager

object ViewUtils {

    /**
     * 禁用控件，延迟一段时间后重新启用，防止重复点击
     *
     *
     * @param delayMillis 延迟的时间，默认为 1000 毫秒
     */
    fun View.delay(delayMillis: Long = 1000) {
        // The re-enable runnable runs on the view's UI thread after the delay, while the view is
        // disabled right away, so taps in between are ignored.
        this.postDelayed({
            this.isEnabled = true
        }, delayMillis)
        this.isEnabled = false
    }

    /**
     * 显示键盘
     *
     * @return 显示键盘是否成功
     */
    fun View.showKeyboard(): Boolean {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // showSoftInput acts on the focused view, so focus is requested first.
        this.requestFocus()
        return inputMethodManager.showSoftInput(this, 0)
    }


    /**
     * 隐藏键盘
     */
    fun View.hideKeyboard() {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (inputMethodManager.isActive) {
            inputMethodManager.hideSoftInputFromWindow(this.windowToken, 0)
        }
    }

    /**
     * 获取状态栏高度
     *
     * @param context 上下文对象
     * @return 状态栏高度
     */
    fun getStatusBarHeight(context: Context): Int {
        var result = 0
        // A returned id of 0 means the system dimen was not found, and the height stays 0.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * 获取屏幕精准的高宽度
     *
     * @param activity Activity对象
     * @return 屏幕的宽度和高度
     */
    @SuppressLint("PrivateApi")
    fun getAccurateScreenDpi(activity: Activity): IntArray {
        val screenWidthAndHeight = IntArray(2)
        val display = activity.windowManager.defaultDisplay
        val displayMetrics = DisplayMetrics()
        try {
            // getRealMetrics is reached by reflection; if that fails, the array stays {0, 0}.
            val c = Class.forName("android.view.Display")
            val method = c.getMethod("getRealMetrics", DisplayMetrics::class.java)
            method.invoke(display, displayMetrics)
            screenWidthAndHeight[0] = displayMetrics.widthPixels
            screenWidthAndHeight[1] = displayMetrics.heightPixels
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return screenWidthAndHeight
    }

    /**
     * 获取键盘高度
     *
     * @param activity Activity对象
     * @return 键盘高度
     */
    fun getBottomKeyboardHeight(activity: Activity): Int {
        val screenHeight = getAccurateScreenDpi(activity)[1]
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Real height minus the height reported by getMetrics, e.g. 2400 - 2280 = 120 px; if the
        // reflective lookup failed, this is 0 minus the height, a negative value.
        return screenHeight - displayMetrics.heightPixels
    }

    /**
     * 设置控件的paddingTop，避免控件被状态栏遮挡
     *
     *
     */
    fun View.paddingTopByStatusBar() {
        // Sets the left, right and bottom padding to 0, replacing any existing values.
        this.setPadding(0, getStatusBarHeight(this.context), 0, 0)
    }

    /**
     * 将View转换成Bitmap图片
     *
     *
     * @return 转换后的Bitmap图片
     */
    fun View.createBitmap(): Bitmap {
        // createBitmap throws IllegalArgumentException when width or height is 0, as they are
        // before layout.
        val bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        this.draw(canvas)
        return bitmap
    }


}

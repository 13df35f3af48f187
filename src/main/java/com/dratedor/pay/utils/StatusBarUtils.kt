/*
 * Sets up an activity window so content draws behind a transparent status bar, and chooses dark or
 * light status bar icons.
 */
package com.dratedor.pay.utils

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

import androidx.fragment.app.FragmentActivity

object StatusBarUtils {
    fun setStatusBarImmersive(activity: FragmentActivity) {
        activity.window.let { w ->
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // statusBarColor takes effect only with this flag set and the translucent flag
            // cleared.
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            w.statusBarColor = Color.TRANSPARENT
            // Cutout mode needs API 28, and SHORT_EDGES lets the window extend into a cutout on
            // the short edges.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val attrs = w.attributes
                attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                w.attributes = attrs
            }
        }
    }

    fun setStatusBarLight(activity: FragmentActivity, isLightStatusBar: Boolean) {
        activity.window.let { w ->
            val flags = if (isLightStatusBar) {
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
            // Assigning the flags replaces any earlier systemUiVisibility. Without
            // LIGHT_STATUS_BAR the icons stay light, and LAYOUT_FULLSCREEN keeps the layout behind
            // the bar in both cases.
            w.decorView.systemUiVisibility = flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

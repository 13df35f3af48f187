package com.dratedor.pay.bean

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Holds the paying activity without keeping it alive.
 */
class WeakReferenceActivity(activity: Activity) : WeakReference<Activity>(activity)

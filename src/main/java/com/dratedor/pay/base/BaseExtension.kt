/*
 * Typed org.json reads and type tests that return null or false rather than throw.
 */
package com.dratedor.pay.base

import org.json.JSONArray
import org.json.JSONObject

object BaseExtension {
    /**
     * A missing key or a value not of type T throws, and the catch turns that into null.
     */
    internal inline fun <reified T> JSONObject.getValue(key: String): T? {
        return try {
            get(key) as T
        } catch (e: Exception) {
            null
        }
    }

    internal inline fun <reified T> JSONArray.getValue(index: Int): T? {
        return try {
            get(index) as T
        } catch (e: Exception) {
            null
        }
    }

    internal inline fun <reified T> Any?.isType(): Boolean {
        return this is T
    }

    internal inline fun <reified T> Any?.asType(): T? {
        return if (this is T) this else null
    }

}

/*
 * Resolves the identifier once, in the constructor. A stored string wins; otherwise a new one is
 * made and written back before it is exposed.
 */
package com.gallatia.outseamh.yn

import android.content.Context
import android.provider.Settings
import java.util.UUID

/**
 * The device's UUID: derived from ANDROID_ID when there is one, else random, and kept in the
 * app's SharedPreferences, so every call on one device gives the same value.
 */
class DeviceUuidFactory(context: Context) {

    val uuid: UUID

    init {
        val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        val saved = prefs.getString(PREFS_DEVICE_ID, null)
        uuid = if (saved != null) {
            UUID.fromString(saved)
        } else {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // nameUUIDFromBytes gives an MD5-based version 3 UUID, so the same ANDROID_ID always
            // maps to the same value; a null id falls back to a random one.
            val created = androidId?.let { UUID.nameUUIDFromBytes(it.toByteArray(Charsets.UTF_8)) }
                ?: UUID.randomUUID()
            prefs.edit().putString(PREFS_DEVICE_ID, created.toString()).apply()
            created
        }
    }

    companion object {
        private const val PREFS_FILE = "device_id"
        private const val PREFS_DEVICE_ID = "device_id"
    }
}

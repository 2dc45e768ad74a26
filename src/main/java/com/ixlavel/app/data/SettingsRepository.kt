/*
 * Keeps each AppSettings field under its own key in the private "settings" preferences file. load
 * fills any missing key from the AppSettings defaults. save writes every field, including the
 * device id, in one asynchronous apply.
 */
package com.ixlavel.app.data

import android.content.Context
import java.util.UUID

/** Keeps [AppSettings] in SharedPreferences, so they survive a restart. */
class SettingsRepository(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun load(): AppSettings {
        // The first load picks a device id and stores it, so it stays the same for the install.
        val deviceId = prefs.getString("deviceId", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("deviceId", it).apply() }
        // A default instance supplies the fallback for each key, so the defaults are defined only
        // in AppSettings.
        val d = AppSettings(deviceId = deviceId)
        return AppSettings(
            endpointUrl = prefs.getString("endpointUrl", d.endpointUrl)!!,
            bucket = prefs.getString("bucket", d.bucket)!!,
            accessKey = prefs.getString("accessKey", d.accessKey)!!,
            secretKey = prefs.getString("secretKey", d.secretKey)!!,
            region = prefs.getString("region", d.region)!!,
            deviceId = deviceId,
            gamesJson = prefs.getString("gamesJson", d.gamesJson)!!,
        )
    }

    fun save(s: AppSettings) {
        prefs.edit()
            .putString("endpointUrl", s.endpointUrl)
            .putString("bucket", s.bucket)
            .putString("accessKey", s.accessKey)
            .putString("secretKey", s.secretKey)
            .putString("region", s.region)
            .putString("deviceId", s.deviceId)
            .putString("gamesJson", s.gamesJson)
            .apply()
    }
}

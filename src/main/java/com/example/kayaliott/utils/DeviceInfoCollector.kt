/*
 * Gathers the device ID, model, maker and OS release into a map.
 */
package com.example.kayaliott.utils

import android.content.Context
import android.os.Build
import android.provider.Settings

/**
 * Facts about this device sent with heartbeats.
 */
object DeviceInfoCollector {
    /**
     * Values are Any? because ANDROID_ID can be null. The OS value is prefixed, e.g. "Android 13".
     */
    fun getDeviceInfo(context: Context): Map<String, Any?> = mapOf(
        "android_id" to Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
        "model" to Build.MODEL,
        "manufacturer" to Build.MANUFACTURER,
        "os_version" to "Android ${Build.VERSION.RELEASE}"
    )
}

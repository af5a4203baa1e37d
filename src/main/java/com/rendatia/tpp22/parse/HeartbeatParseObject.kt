/*
 * Builds a Parse "Heartbeat" record that snapshots the device at the moment of the call: time,
 * Android ID, app version from BuildConfig, and battery charging state and capacity. The companion
 * build reads BatteryManager and secure settings and fills a new, unsaved object; saving it is up
 * to the caller.
 */
package com.rendatia.tpp22.parse

import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import ca.ixvanor.tpp22.BuildConfig
import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("Heartbeat")
class HeartbeatParseObject : ParseObject() {
    companion object {
        fun build(context: Context): HeartbeatParseObject {
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager

            val deviceId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )

            return HeartbeatParseObject().apply {
                this.put("timestamp", System.currentTimeMillis())
                this.put("deviceId", deviceId)
                this.put("tppVersionName", BuildConfig.VERSION_NAME)
                this.put("tppVersionCode", BuildConfig.VERSION_CODE)
                this.put("isCharging", bm.isCharging)
                this.put(
                    "batteryPropertyCapacity",
                    bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                )
                // computeChargeTimeRemaining exists only from API 28, so older devices store -1 in
                // chargeTimeRemaining instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    this.put("chargeTimeRemaining", bm.computeChargeTimeRemaining())
                else
                    this.put("chargeTimeRemaining", -1)
            }
        }
    }
}

/*
 * Sets one activity window's brightness; reassigning the attributes applies it.
 */
package ca.ixvanor.tpp22

import android.app.Activity

fun setBrightnessOverride(activity: Activity, screenBrightness: Float) {
    val lp = activity.window.attributes
    lp.screenBrightness = screenBrightness
    activity.window.attributes = lp
}

/*
 * Wraps one sensor type as LiveData of raw event values and listens only while the LiveData is
 * observed.
 */
package com.rendatia.sensor

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import androidx.lifecycle.LiveData

class SensorLiveData(
    private val sensorManager: SensorManager,
    private val sensorType: Int
): LiveData<FloatArray>(), SensorEventListener {

    companion object {
        /**
         * Here "this" is the companion object, so the tag names the companion class.
         */
        private val TAG = this::class.qualifiedName
    }

    // Default sensor of the requested type, registered in onActive
    private var sensor = sensorManager.getDefaultSensor(sensorType)

    override fun onActive() {
        super.onActive()
        // Registers again each time the LiveData becomes active, sampling at the rate meant for UI
        // updates. unregisterListener in onInactive removes this listener from every sensor.
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    override fun onInactive() {
        super.onInactive()
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event?.let {
            // Events from sensors of other types are ignored.
            if (it.sensor.type == sensorType) {
                // Setting value directly needs the main thread, which is where registerListener
                // without a handler delivers events.
                value = it.values
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Log.v(TAG, "onAccuracyChanged to $accuracy for $sensor")
    }

}

/*
 * Combines gravity and geomagnetic readings into device orientation: azimuth, pitch and roll in
 * radians. While active, it listens to both sources and keeps the latest reading of each. It
 * recomputes only once both readings are present. Going inactive removes both sources and clears
 * the readings.
 */
package com.rendatia.sensor

import android.hardware.SensorManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

class OrientationLiveData(
    private val gravityLiveData: LiveData<FloatArray>,
    private val geomagneticLiveData: LiveData<FloatArray>
): MediatorLiveData<FloatArray>() {

    var gravity: FloatArray? = null
    var geomagnetic: FloatArray? = null
    /**
     * Rotation and inclination matrices, each a 3x3 matrix stored row by row in 9 floats and
     * reused on every update.
     */
    private val R = FloatArray(9)
    private val I = FloatArray(9)
    private val orientation = FloatArray(3)

    private fun update() {
        gravity?.let { gravity ->
            geomagnetic?.let { geomagnetic ->
                val success = SensorManager.getRotationMatrix(R, I, gravity, geomagnetic)
                if (success) {
                    SensorManager.getOrientation(R, orientation)
                    // The same array is emitted every time, so later updates overwrite the
                    // contents that observers already hold.
                    value = orientation
                }
            }
        }
    }

    override fun onActive() {
        super.onActive()

        // Cleared before the sources are added: a source that holds a reading delivers it at once.
        gravity = null
        geomagnetic = null
        addSource(gravityLiveData) {
            gravity = it
            update()
        }
        addSource(geomagneticLiveData) {
            geomagnetic = it
            update()
        }
    }

    override fun onInactive() {
        super.onInactive()

        removeSource(gravityLiveData)
        removeSource(geomagneticLiveData)

        gravity = null
        geomagnetic = null
    }
}

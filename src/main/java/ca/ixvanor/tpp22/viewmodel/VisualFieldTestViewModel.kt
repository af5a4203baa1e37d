/*
 * Holds state for the visual field test. It exposes raw gravity, magnetic-field and proximity
 * sensor streams, plus an orientation stream derived from the first two. It also holds a running
 * flag that `onStop` clears, and left/right text and loading-indicator values with fixed starting
 * states.
 */
package ca.ixvanor.tpp22.viewmodel

import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.rendatia.sensor.OrientationLiveData
import com.rendatia.sensor.SensorLiveData

class VisualFieldTestViewModel(sensorManager: SensorManager) : AbstractVisualFieldViewModel() {
    /**
     * Volatile, so the false written by `onStop` is visible to code reading the flag on another
     * thread.
     */
    @Volatile
    var testRunning = false

    val gravitySensorData: LiveData<FloatArray> = SensorLiveData(sensorManager, Sensor.TYPE_GRAVITY)
    val magneticFieldSensorData: LiveData<FloatArray> = SensorLiveData(sensorManager, Sensor.TYPE_MAGNETIC_FIELD)
    val orientationSensorData: LiveData<FloatArray> = OrientationLiveData(gravitySensorData, magneticFieldSensorData)
    val proximitySensorData: LiveData<FloatArray> = SensorLiveData(sensorManager, Sensor.TYPE_PROXIMITY)

    override fun onStop() {
        testRunning = false
    }

    /**
     * Both start empty and are exposed as read-only `LiveData`.
     */
    override val leftText: LiveData<String> = MutableLiveData("")
    override val rightText: LiveData<String> = MutableLiveData("")

    /**
     * Both loading indicators start hidden.
     */
    override val leftLoadingVisibility: LiveData<Int> = MutableLiveData(View.GONE)
    override val rightLoadingVisibility: LiveData<Int> = MutableLiveData(View.GONE)
}

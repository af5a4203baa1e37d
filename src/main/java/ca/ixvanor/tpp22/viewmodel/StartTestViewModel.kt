/*
 * Backs the start-test screen by combining sensor, audio and preference data into LiveData.
 * Gravity and magnetic-field readings feed an orientation stream, and `isInHeadset` merges that
 * stream with proximity readings into one boolean. `musicVolumeLiveData` reads the music stream
 * volume again each time it gains observers. `testEyeSequence` follows changes to a shared
 * preference through the listener callback. The companion saves a heartbeat record off the
 * caller's thread.
 */
package ca.ixvanor.tpp22.viewmodel

import android.content.Context
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rendatia.sensor.OrientationLiveData
import com.rendatia.sensor.SensorLiveData
import com.rendatia.tpp22.parse.HeartbeatParseObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.PI
import kotlin.math.abs

class StartTestViewModel(sensorManager: SensorManager, audioManager: AudioManager) : ViewModel(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {
        private val TAG = this::class.qualifiedName

        /**
         * Suspends until the heartbeat is saved. The build and save run on the IO dispatcher so
         * blocking work stays off the caller's thread, and any exception from them reaches the
         * caller.
         */
        suspend fun uploadHeartbeat(context: Context) {
            withContext(Dispatchers.IO) {
                val heartbeat = HeartbeatParseObject.build(context)
                heartbeat.put("source", "StartTestViewModel")
                heartbeat.put("status", "READY")
                heartbeat.save()
            }
        }
    }

    /**
     * Starts as null and is typed as read-only `LiveData`, so observers get no value until
     * something casts and sets it.
     */
    val progressIndeterminateBoolean: LiveData<Boolean?> = MutableLiveData<Boolean?>(null)

    private val gravitySensorData: LiveData<FloatArray> = SensorLiveData(sensorManager, Sensor.TYPE_GRAVITY)
    private val magneticFieldSensorData: LiveData<FloatArray> = SensorLiveData(sensorManager, Sensor.TYPE_MAGNETIC_FIELD)
    private val orientationSensorData = OrientationLiveData(gravitySensorData, magneticFieldSensorData)
    val proximitySensorData: LiveData<FloatArray> = SensorLiveData(sensorManager, Sensor.TYPE_PROXIMITY)

    /**
     * Is true only when both readings have arrived and three checks pass: pitch (index 1) is
     * within 45° of level, roll (index 2) is within 45° of -90°, and proximity is under 5. For
     * example, a roll of -80° gives |-1.396 + 1.571| ≈ 0.17 rad, which is under 0.785, so that
     * check passes.
     */
    val isInHeadset = object : MediatorLiveData<Boolean>() {
        var orientationValue: FloatArray? = null
        var proximityValue: FloatArray? = null

        // Clears cached readings on each activation so values from an earlier observation cannot
        // produce true; both sources must report again first.
        override fun onActive() {
            super.onActive()
            orientationValue = null
            proximityValue = null
        }

        // Copies the fields to locals so the null checks smart-cast. Uses `postValue` so it is
        // safe to call from any thread.
        fun updateValue() {
            val localProximityValue = proximityValue
            val localOrientationValue = orientationValue
            postValue(localProximityValue != null && localOrientationValue != null &&
                    abs(localOrientationValue[1]) < Math.toRadians(45.0) &&  // +-45 deg
                    abs(localOrientationValue[2] + PI / 2) < Math.toRadians(45.0) &&  // +-45 deg
                    localProximityValue[0] <5.0f)
        }

        // A `MediatorLiveData` listens to its sources only while it has active observers. Each
        // update stores the latest reading and then recomputes the result.
        init {
            addSource(orientationSensorData) { value ->
                orientationValue = value
                updateValue()
            }
            addSource(proximitySensorData) { value ->
                proximityValue = value
                updateValue()
            }
        }
    }

    // volume
    val musicVolumeLiveData = object : MutableLiveData<Int>() {
        var active = false

        // Re-reads the music volume every time observation starts, so the value stays current
        // after the user leaves and returns. The `viewModelScope` launch sets it on the main
        // dispatcher.
        override fun onActive() {
            super.onActive()
            active = true
            viewModelScope.launch {
                value = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            }
        }

        override fun onInactive() {
            super.onInactive()
            active = false
        }
    }

    // eye sequence

    val testEyeSequence = MutableLiveData("Right & Left")

    /**
     * Ignores a null preferences object and every key except the eye-sequence key. If the stored
     * string is missing, it keeps the current value, and until a change arrives the value stays
     * "Right & Left".
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences != null) {
            if (key == "test_eye_sequence") {
                testEyeSequence.postValue(sharedPreferences.getString("test_eye_sequence", testEyeSequence.value))
            }
        }
    }
}

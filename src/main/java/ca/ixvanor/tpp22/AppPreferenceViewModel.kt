/*
 * Exposes device sensor readings as read-only LiveData for the preference screen. Five streams
 * each wrap a single sensor type. The orientation stream is derived from the gravity and
 * magnetic-field streams, so all of them come from the SensorManager passed in at construction. A
 * progress flag, starting at false, is also exposed read-only.
 */
package ca.ixvanor.tpp22

import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.rendatia.sensor.OrientationLiveData
import com.rendatia.sensor.SensorLiveData

class AppPreferenceViewModel(sensorManager: SensorManager) : ViewModel() {
  fun getGravitySensorData(): LiveData<FloatArray> = gravitySensorData

  private val gravitySensorData: LiveData<FloatArray> =
      SensorLiveData(sensorManager, Sensor.TYPE_GRAVITY)

  fun getRotationVectorSensorData(): LiveData<FloatArray> = rotationVectorSensorData

  private val rotationVectorSensorData: LiveData<FloatArray> =
      SensorLiveData(sensorManager, Sensor.TYPE_GAME_ROTATION_VECTOR)

  fun getProximitySensorData(): LiveData<FloatArray> = proximitySensorData

  private val proximitySensorData: LiveData<FloatArray> =
      SensorLiveData(sensorManager, Sensor.TYPE_PROXIMITY)

  fun getLightSensorData(): LiveData<FloatArray> = lightSensorData

  private val lightSensorData: LiveData<FloatArray> =
      SensorLiveData(sensorManager, Sensor.TYPE_LIGHT)

  fun getMagneticFieldSensorData(): LiveData<FloatArray> = magneticFieldSensorData

  private val magneticFieldSensorData: LiveData<FloatArray> =
      SensorLiveData(sensorManager, Sensor.TYPE_MAGNETIC_FIELD)

  fun getOrientationSensorData(): LiveData<FloatArray> = orientationSensorData

  /**
   * Property initializers run top to bottom, so this must stay below the gravity and
   * magnetic-field properties it reads; moved above them, it would receive nulls.
   */
  private val orientationSensorData: LiveData<FloatArray> =
      OrientationLiveData(gravitySensorData, magneticFieldSensorData)

  fun getProgressIndeterminateBoolean(): LiveData<Boolean> = progressIndeterminateBoolean

  private val progressIndeterminateBoolean: LiveData<Boolean> =
      MutableLiveData(false)
}

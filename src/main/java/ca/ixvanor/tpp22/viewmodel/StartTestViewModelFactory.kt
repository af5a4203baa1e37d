/*
 * Builds `StartTestViewModel` for a `ViewModelProvider`, passing in the sensor and audio managers
 * it needs; requests for any incompatible class throw `IllegalArgumentException`.
 */
package ca.ixvanor.tpp22.viewmodel

import android.hardware.SensorManager
import android.media.AudioManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class StartTestViewModelFactory(private val sensorManager: SensorManager, private val audioManager: AudioManager) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Passes when the requested class is `StartTestViewModel` or one of its supertypes, such
        // as `ViewModel`.
        if (modelClass.isAssignableFrom(StartTestViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return StartTestViewModel(sensorManager, audioManager) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}

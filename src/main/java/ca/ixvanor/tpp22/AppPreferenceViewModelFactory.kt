/*
 * Builds the settings view model with the SensorManager it needs, because ViewModelProvider cannot
 * pass constructor arguments itself. A request for any unrelated class fails with
 * IllegalArgumentException.
 */
package ca.ixvanor.tpp22

import android.hardware.SensorManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AppPreferenceViewModelFactory(private val sensorManager: SensorManager) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Serves AppPreferenceViewModel or any supertype requested; any other class throws.
        if (modelClass.isAssignableFrom(AppPreferenceViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return AppPreferenceViewModel(sensorManager) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}

/*
 * Builds `VisualFieldTestViewModel` with the given `SensorManager` for a `ViewModelProvider`; any
 * incompatible requested class throws `IllegalArgumentException`.
 */
package ca.ixvanor.tpp22.viewmodel

import android.hardware.SensorManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class VisualFieldTestViewModelFactory(val sensorManager: SensorManager) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Also passes when a supertype such as `ViewModel` is requested.
        if (modelClass.isAssignableFrom(VisualFieldTestViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return VisualFieldTestViewModel(sensorManager) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}

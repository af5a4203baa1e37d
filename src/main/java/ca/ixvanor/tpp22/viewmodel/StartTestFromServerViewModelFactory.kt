/*
 * Builds StartTestFromServerViewModel for a fragment, passing its device's ANDROID_ID, the
 * fragment itself as navigator, and the default shared preferences, and rejects any other
 * requested class with IllegalArgumentException.
 */
package ca.ixvanor.tpp22.viewmodel

import android.provider.Settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager

import ca.ixvanor.tpp22.StartTestFromServerFragment

class StartTestFromServerViewModelFactory(val fragment: StartTestFromServerFragment) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(StartTestFromServerViewModel::class.java)) {
            // requireContext throws unless the fragment is attached.
            val context = fragment.requireContext()
            // ANDROID_ID becomes the targetDevice filter.
            return StartTestFromServerViewModel(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID), fragment, PreferenceManager.getDefaultSharedPreferences(context)) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}

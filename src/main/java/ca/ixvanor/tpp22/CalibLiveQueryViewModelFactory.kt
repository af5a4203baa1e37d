/*
 * Lets a ViewModelProvider build CalibLiveQueryViewModel with a LiveData constructor argument,
 * which the default factory cannot supply.
 */
package ca.ixvanor.tpp22

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.parse.ParseObject

class CalibLiveQueryViewModelFactory(val queryLiveData: LiveData<ParseObject>) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other requested class throws IllegalArgumentException instead of returning a
        // mismatched instance.
        if (modelClass.isAssignableFrom(CalibLiveQueryViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return CalibLiveQueryViewModel(queryLiveData) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}

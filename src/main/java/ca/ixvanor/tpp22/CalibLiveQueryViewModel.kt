/*
 * Turns each ParseObject emitted by the given LiveData into its "content" string for display, and
 * clears a progress flag, which starts true, on the first emission.
 */
package ca.ixvanor.tpp22

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.parse.ParseObject

class CalibLiveQueryViewModel(val queryLiveData: LiveData<ParseObject>) : ViewModel() {
    fun getProgressIndeterminateFlag(): LiveData<Boolean> = progressIndeterminateFlag

    private val progressIndeterminateFlag = MutableLiveData(true)

    val text: LiveData<String> = MediatorLiveData<String>().also { mediator ->
        mediator.addSource(queryLiveData) {
            // Never set back to true, so the indicator stays hidden after the first result.
            progressIndeterminateFlag.value = false
            mediator.value = it.getString("content")
        }
    }
}

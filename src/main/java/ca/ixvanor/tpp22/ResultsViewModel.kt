/*
 * Loads saved visual field test records from the local Parse datastore and exposes them, a
 * progress-bar visibility and the last error as LiveData for a results screen. The view model is
 * its own find callback: init starts the first load, updateResults can rerun it, and done
 * publishes either the list or the error.
 */
package ca.ixvanor.tpp22

import android.view.View

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseQuery
import com.rendatia.tpp22.parse.VisualFieldTestRecordParseObject

class ResultsViewModel : ViewModel(), FindCallback<VisualFieldTestRecordParseObject> {

    private val _progressBarVisibility: MutableLiveData<Int> = MutableLiveData(View.VISIBLE)
    private val _error: MutableLiveData<Exception> = MutableLiveData()

    private val _items: MutableLiveData<List<VisualFieldTestRecordParseObject>?> =
        MutableLiveData(emptyList())

    val progressBarVisibility: LiveData<Int>
        get() = _progressBarVisibility

    val error: LiveData<Exception>
        get() = _error

    val items: LiveData<List<VisualFieldTestRecordParseObject>?>
        get() = _items

    init {
        updateResults()
    }

    fun updateResults() {
        _progressBarVisibility.postValue(View.VISIBLE)
        // Reads only the local datastore and skips records whose strategyName is TRAIN; the
        // createdAt order requested here is replaced by the sort in done.
        ParseQuery.getQuery(VisualFieldTestRecordParseObject::class.java)
            .whereNotEqualTo("strategyName", "TRAIN")
            .fromLocalDatastore()
            .orderByDescending("createdAt")
            .findInBackground(this)
    }

    override fun done(
        objects: List<VisualFieldTestRecordParseObject>?,
        e: ParseException?
    ) {
        if (e == null && objects != null) {
            _progressBarVisibility.postValue(View.INVISIBLE)
            // Sorted newest first by start time, so records starting at 500 and 900 come out as
            // 900, then 500.
            _items.postValue(objects.sortedByDescending { it.startTimestampMillis })
        } else {
            // On failure the bar stays visible, so the screen keeps showing progress next to the
            // error.
            _progressBarVisibility.postValue(View.VISIBLE)
            _error.postValue(e!!)
        }
    }

}

/*
 * Searches the locally pinned patient profiles each time the query text changes, and publishes at
 * most 100 results. Empty text lists every profile. Any other text is matched case-insensitively
 * against the ID, the first name or the last name, with the three queries ORed together. Results
 * are re-sorted newest first before they are posted, so the query's own ordering only decides
 * which 100 rows are kept.
 */
package ca.ixvanor.tpp22.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.parse.ParseQuery
import com.rendatia.tpp22.parse.PatientProfileParseObject
import java.util.Date
import kotlin.comparisons.compareValues

class SelectProfileViewModel : ViewModel() {
    private val _profilesMatchingQuery =
        MutableLiveData<List<PatientProfileParseObject>>(emptyList())
    val profilesMatchingQuery: LiveData<List<PatientProfileParseObject>>
        get() {
            return _profilesMatchingQuery
        }

    val query = MutableLiveData("")

    init {

        // The initial empty text is dispatched as soon as the observer is added, so the full list
        // loads at construction.
        query.observeForever {

            val query =
                if (it.isEmpty()) ParseQuery.getQuery(PatientProfileParseObject::class.java)
                    .orderByDescending("createdAt")
                else {
                    // The text is used as a regex, so characters such as . or * act as patterns
                    // rather than literals.
                    val queryList: List<ParseQuery<PatientProfileParseObject>> =
                        listOf(
                            "patientId",
                            "patientFirstName",
                            "patientLastName"
                        ).map { key ->
                            ParseQuery.getQuery(PatientProfileParseObject::class.java)
                                .whereMatches(key, it, "i")
                        }
                    ParseQuery.or(queryList).orderByAscending("patientLastName")
                }

            query.fromLocalDatastore()
            query.limit = 100
            // On error the list is null, nothing is posted and previous results stay shown. Results
            // of a text that has since changed are dropped, so an older search that ends last
            // cannot replace the current one.
            query.findInBackground() { list, e ->
                list?.takeIf { _ -> it == this@SelectProfileViewModel.query.value }?.let {
                    if (list.size > 1) {
                        // newest first
                        list.sortWith(Comparator { first, second ->
                            val secondDate = second.createdAt ?: Date()
                            val firstDate = first.createdAt ?: Date()
                            compareValues(secondDate, firstDate)
                        })
                    }
                    _profilesMatchingQuery.postValue(list)
                }
            }
        }
    }
}

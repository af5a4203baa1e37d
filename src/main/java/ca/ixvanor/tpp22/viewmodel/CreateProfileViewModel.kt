/*
 * Holds the editable fields of a new patient profile, derives a formatted birth date and an age in
 * years from the stored UTC millis, and saves the profile. saveProfile reads the current field
 * values, with empty or zero defaults, and wraps them in a parse object tagged with the device's
 * Android ID. It then pins the object locally under a fixed label and queues a server save.
 */
package ca.ixvanor.tpp22.viewmodel

import android.content.Context
import android.provider.Settings
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.parse.SaveCallback
import com.rendatia.ktvflib.core.config.VisualFieldTestPatient
import com.rendatia.tpp22.parse.PatientProfileParseObject
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

class CreateProfileViewModel: ViewModel() {
    val patientId = MutableLiveData("")
    val patientFirstName = MutableLiveData("")
    val patientLastName = MutableLiveData("")
    val patientDobMillisUtc = MutableLiveData(0L)
    val patientDobString: LiveData<String> = Transformations.map(patientDobMillisUtc) {
        val instant = Instant.ofEpochMilli(it)
        // The date is formatted in UTC to match the UTC millis, so the default value of 0 shows
        // the epoch date.
        val formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withZone(
            ZoneOffset.UTC
        )
        formatter.format(instant)
    }

    /**
     * The age is recomputed only when the birth date changes, so it does not advance while the
     * screen stays open.
     */
    val patientAge: LiveData<Double> = Transformations.map(patientDobMillisUtc) {
        val now = System.currentTimeMillis()
        (now - it) / 365.25 / 24 / 3600 / 1000 // in years
    }

    fun saveProfile(context: Context, callback: SaveCallback) {
        val patient = PatientProfileParseObject.fromPatient(
            VisualFieldTestPatient(
                id = patientId.value ?: "",
                firstName = patientFirstName.value ?: "",
                lastName = patientLastName.value ?: "",
                dobMillis = patientDobMillisUtc.value ?: 0L
            )
        )
        patient.put("deviceId", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
        patient.pinInBackground("LOCAL_PROFILES", callback)
        // The callback reports only the local pin; the queued server save can finish later.
        patient.saveEventually()
    }
}

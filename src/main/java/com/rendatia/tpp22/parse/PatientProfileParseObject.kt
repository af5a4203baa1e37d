/*
 * Maps a VisualFieldTestPatient to and from a Parse "PatientProfile" record. fromPatient writes
 * each patient field as its own column, plus a schema version and a full Gson JSON copy of the
 * patient under "data". toPatient rebuilds the patient only from the separate columns and never
 * reads "data".
 */
package com.rendatia.tpp22.parse

import com.google.gson.Gson
import com.parse.ParseClassName
import com.parse.ParseObject
import com.rendatia.ktvflib.core.config.VisualFieldTestPatient

@ParseClassName("PatientProfile")
class PatientProfileParseObject : ParseObject() {
    /**
     * Missing string columns read as empty strings rather than null.
     */
    val version get() = this.getString("version") ?: ""
    val patientUuid get() = this.getString("patientUuid") ?: ""
    val patientId get() = this.getString("patientId") ?: ""
    val patientFirstName get() = this.getString("patientFirstName") ?: ""
    val patientMiddleName get() = this.getString("patientMiddleName") ?: ""
    val patientLastName get() = this.getString("patientLastName") ?: ""
    val patientDisplayName get() = this.getString("patientDisplayName") ?: ""
    val patientDobMillis get() = this.getLong("patientDobMillis")

    /**
     * Arguments are passed by position, so their order must match the VisualFieldTestPatient
     * constructor.
     */
    fun toPatient(): VisualFieldTestPatient {
        return VisualFieldTestPatient(
            patientUuid, patientId, patientDobMillis,
            patientFirstName, patientMiddleName, patientLastName, patientDisplayName
        )
    }

    companion object {
        /**
         * Stored in the version column of every record that fromPatient builds.
         */
        const val VERSION = "2022.01"
        private val gson = Gson()

        fun fromPatient(patient: VisualFieldTestPatient): PatientProfileParseObject {
            return PatientProfileParseObject().apply {
                this.put("version", VERSION)
                this.put("patientUuid", patient.uuid)

                this.put("patientId", patient.id)
                this.put("patientFirstName", patient.firstName)
                this.put("patientMiddleName", patient.middleName)
                this.put("patientLastName", patient.lastName)
                this.put("patientDisplayName", patient.displayName)
                this.put("data", gson.toJson(patient))

                this.put("patientDobMillis", patient.dobMillis)
            }
        }
    }
}

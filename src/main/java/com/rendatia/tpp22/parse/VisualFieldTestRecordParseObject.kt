/*
 * Stores one visual field test run as a Parse "VisualFieldTestRecord". fromTest copies patient,
 * device, side, strategy and pattern values into their own columns and serialises the config and
 * result pair as JSON under "data". Readers get column values with placeholder defaults when a
 * column is missing. dataObject parses "data" again on every read, so each startTimestampMillis
 * access reparses the whole JSON.
 */
package com.rendatia.tpp22.parse

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.parse.ParseClassName
import com.parse.ParseObject
import com.rendatia.ktvflib.core.config.VisualFieldTestConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestResult
import java.io.IOException

@ParseClassName("VisualFieldTestRecord")
class VisualFieldTestRecordParseObject : ParseObject() {
    /**
     * The pair that is serialised into the data column, pairing a test's config with its result.
     */
    data class Data(
        val input: VisualFieldTestConfig,
        val output: VisualFieldTestResult
    )

    val patientFirstName get() = this.getString("patientFirstName") ?: "(NO FIRST NAME)"
    val patientLastName get() = this.getString("patientLastName") ?: "(NO LAST NAME)"
    val patientId get() = this.getString("patientId") ?: "(NO ID)"
    val side get() = this.getString("side") ?: "(N/A)"
    val data get() = this.getString("data") ?: ""
    /**
     * An empty data string makes Gson return null, so a record without data yields a null
     * dataObject.
     */
    val dataObject: Data? get() = try {
        gson.fromJson(data, Data::class.java)
    } catch (e: IOException) {
        null
    }
    val strategyName get() = this.getString("strategyName") ?: ""
    val startTimestampMillis: Long?
        get() {
            return dataObject?.output?.startTimestampMillis
        }

    companion object {
        /**
         * Inside the companion, this is the companion object, so the tag is its qualified name.
         */
        private val TAG = this::class.qualifiedName
        const val VERSION = "2022.01"
        private val gson = GsonBuilder()
            .create()

        fun fromTest(
            inputConfig: VisualFieldTestConfig,
            outputResult: VisualFieldTestResult
        ): VisualFieldTestRecordParseObject {
            return VisualFieldTestRecordParseObject().apply {
                this.put("version", VERSION)
                this.put("uuid", outputResult.uuid)
                this.put("deviceId", inputConfig.display.deviceId)

                this.put("patientUuid", inputConfig.patient.uuid)

                this.put("patientId", inputConfig.patient.id)
                this.put("patientFirstName", inputConfig.patient.firstName)
                this.put("patientLastName", inputConfig.patient.lastName)

                // Enum names are stored as strings, so renaming an enum constant changes what
                // later records contain.
                this.put("side", inputConfig.side.name)
                this.put("strategyName", inputConfig.strategyName)
                this.put("pattern", inputConfig.pattern.name)

                // Logs the full config and result at debug level.
                Log.d(TAG, "fromTest: inputConfig = $inputConfig")
                Log.d(TAG, "fromTest: outputResult = $outputResult")

                this.put("data", gson.toJson(Data(inputConfig, outputResult)))
            }
        }
    }
}

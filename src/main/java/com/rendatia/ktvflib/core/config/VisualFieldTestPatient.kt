/*
 * Serializable patient record whose age fields are computed once at construction from dobMillis
 * and the system clock; companion helpers convert between ages in days or years and birth
 * timestamps in milliseconds.
 */
package com.rendatia.ktvflib.core.config

import java.io.Serializable
import java.util.UUID
import kotlin.math.roundToLong

data class VisualFieldTestPatient(
    val uuid: String = UUID.randomUUID().toString(),

    val id: String = "",
    val dobMillis: Long = 0L,
    val firstName: String = "",
    val middleName: String = "",
    val lastName: String = "",
    val displayName: String = "",
): Serializable {
    // Derive age fields
    val ageDays: Double = dobMillsToDays(dobMillis, System.currentTimeMillis())
    /**
     * Uses 365.25-day years, so an ageDays of 365.25 gives exactly 1.0.
     */
    val ageYears: Double = ageDays / 365.25

    companion object {
        fun daysToDobMillis(days: Double, nowMillis: Long): Long {
            // A day is 86400000 ms, so days = 1 with nowMillis = 86400000 yields 0.
            return (nowMillis.toDouble() - days * 86400000.0).roundToLong()
        }

        fun yearsToDobMillis(years: Double, nowMillis: Long): Long {
            return (nowMillis.toDouble() - years * (365.25 * 86400000.0)).roundToLong()
        }

        fun dobMillsToDays(dobMillis: Long, nowMillis: Long): Double {
            return (nowMillis - dobMillis).toDouble() / 86400000.0
        }
    }
}

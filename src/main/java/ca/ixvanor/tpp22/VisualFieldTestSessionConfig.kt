/*
 * Holds the ordered test configs of one session; Serializable so navigation can store it.
 */
package ca.ixvanor.tpp22

import com.rendatia.ktvflib.core.config.VisualFieldTestConfig
import java.io.Serializable

data class VisualFieldTestSessionConfig(
    val tests: List<VisualFieldTestConfig>
    ) : Serializable

/*
 * Holds one speak call's arguments until the engine is ready.
 */
package com.rendatia.tts

import android.os.Bundle

data class SpeechRequest(
    val text: String,
    val queueMode: Int,
    val params: Bundle?,
    val utteranceId: String?
)

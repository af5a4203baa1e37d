/*
 * Wraps a TextToSpeech engine and ties it to a Lifecycle, which creates the tone generator on
 * create and shuts everything down on destroy. Calls made before onInit reports success are
 * queued, then replayed in order once the engine starts. Every accepted utterance id sits in
 * utteranceSet until the progress listener reports done, error or stop, and both speaking and
 * speakBlocking read that set. init must run before the language is set or the owner is destroyed,
 * because textToSpeech is lateinit.
 */
package com.rendatia.tts

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.rendatia.tpp22.util.getLocalizedResources
import java.util.Collections
import java.util.LinkedList
import java.util.Locale
import java.util.Queue
import java.util.UUID

class TextToSpeechWrapper(
    val lifecycle: Lifecycle
   ) : TextToSpeech.OnInitListener,
    DefaultLifecycleObserver {

    private lateinit var textToSpeech: TextToSpeech
    /**
     * Created in onCreate; the ERROR paths in onInit and speak play tones through it.
     */
    private lateinit var toneGenerator: ToneGenerator

    /**
     * Chooses what speak does: STOPPED queues the request, SUCCESS speaks at once, ERROR plays a
     * short tone.
     */
    var ttsStatus = TtsStatus.STOPPED
        private set

    private val speechQueue: Queue<SpeechRequest> = LinkedList()

    /**
     * The setter sends the new locale to the engine at once. onInit applies the stored value again
     * after startup, and speak(resId) reads it to choose localized strings.
     */
    var language: Locale = Locale.US
        set(value) {
            field = value
            textToSpeech.setLanguage(field)
        }

    /**
     * Holds ids that are queued or playing. Callbacks remove an id on done, error or stop. Both
     * speaking and speakBlocking depend on this set. Synchronized, since the engine's callbacks
     * run on another thread than the callers.
     */
    private val utteranceSet: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    private val listener = object: UtteranceProgressListener() {

        // speak has usually added the id already, so this add is normally a no-op.
        override fun onStart(utteranceId: String?) {
            utteranceId?.let {
                utteranceSet.add(it)
            }
        }

        override fun onDone(utteranceId: String?) {
            utteranceId?.let {
                utteranceSet.remove(it)
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) {
            utteranceId?.let {
                utteranceSet.remove(it)
            }
        }

        override fun onStop(utteranceId: String?, interrupted: Boolean) {
            utteranceId?.let {
                utteranceSet.remove(it)
            }
        }
    }

    init {
        lifecycle.addObserver(this)
    }

    /**
     * Initializes TTS; requests made before initialization completes are queued.
     */
    fun init(context: Context, engine: String? = null) {
        // Resetting to STOPPED means calls made while the new engine starts are queued, not
        // spoken.
        ttsStatus = TtsStatus.STOPPED
        textToSpeech = TextToSpeech(context, this, engine)
    }

    override fun onInit(status: Int) {
        when(status) {

            TextToSpeech.SUCCESS -> {

                textToSpeech.setLanguage(language)
                textToSpeech.setOnUtteranceProgressListener(listener)

                // Queued requests keep their original ids, which speak already put in
                // utteranceSet, so speaking stays true across the replay.
                while (speechQueue.isNotEmpty()) {

                    val request = speechQueue.poll()

                    speakCompat(request.text, request.queueMode, request.params, request.utteranceId)
                }

                ttsStatus = TtsStatus.SUCCESS
            }

            else -> {
                // Plays a one-second tone to signal that the engine failed to start. The queued
                // requests will never be spoken, so their ids are dropped.
                toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, 1000)
                speechQueue.forEach { utteranceSet.remove(it.utteranceId) }
                Log.e("TextToSpeechWrapper", "onInit: TTS cannot be initialized, status = $status")
                ttsStatus = TtsStatus.ERROR
            }
        }
    }

    @Deprecated(
        message = "Use speak with context argument instead for automatic localization"
    )
    /**
     * Returns the engine's result on SUCCESS, QUEUED when deferred, and TextToSpeech.ERROR when
     * the engine failed to start.
     */
    fun speak(
        text: String,
        queueMode: Int,
        params: Bundle? = null,
        utteranceId: String? = UUID.randomUUID().toString()
    ): Int {

        return when(ttsStatus) {

            TtsStatus.SUCCESS -> {

                // The id is added before speaking, so speaking is true before onStart arrives. A
                // request that the engine refuses gets no callback, so its id is removed here.
                utteranceId?.let {
                    utteranceSet.add(it)
                }
                speakCompat(text, queueMode, params, utteranceId).also {
                    if (it == TextToSpeech.ERROR) utteranceSet.remove(utteranceId)
                }
            }

            TtsStatus.STOPPED -> {

                utteranceId?.let {
                    utteranceSet.add(it)
                }
                speechQueue.add(SpeechRequest(text, queueMode, params, utteranceId))
                // QUEUED has the same value as QUEUE_ADD, which is distinct from
                // TextToSpeech.SUCCESS and ERROR.
                QUEUED
            }

            TtsStatus.ERROR -> {
                // Nothing is queued and no id is recorded in this state, so speakBlocking returns
                // at once.
                toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, 100)
                TextToSpeech.ERROR
            }
        }
    }

    fun speak(
        resId: Int,
        queueMode: Int,
        params: Bundle? = null,
        utteranceId: String? = UUID.randomUUID().toString(),
        context: Context
    ): Int {

        // The string is resolved in the wrapper's language, then passed to the text overload.
        val localizedResources = getLocalizedResources(context, language)

        val text = localizedResources.getString(resId)

        return speak(text, queueMode, params, utteranceId)
    }

    @Suppress("DEPRECATION")
    private fun speakCompat(
        text: String,
        queueMode: Int,
        params: Bundle?,
        utteranceId: String?
    ): Int {

        // API 21 and later take the Bundle. Older versions get only the id in a map keyed
        // "utteranceId", and params are dropped.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textToSpeech.speak(text, queueMode, params, utteranceId)
        } else {
            textToSpeech.speak(text, queueMode, hashMapOf("utteranceId" to utteranceId))
        }
    }

    /**
     * Spins on the caller's thread until the id leaves utteranceSet. An id the engine refused, or
     * one never added in ERROR state or because it was null, returns at once. A request queued
     * while STOPPED waits until onInit replays and finishes it, or drops it on failure.
     */
    fun speakBlocking(
        resId: Int,
        queueMode: Int,
        params: Bundle? = null,
        utteranceId: String? = UUID.randomUUID().toString(),
        context: Context
    ): Int {
        return speak(resId, queueMode, params, utteranceId, context).also {
            while (utteranceSet.contains(utteranceId)) { }
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // The tone plays on the music stream at maximum volume.
        toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Setting STOPPED first means later speak calls are queued instead of reaching the
        // shut-down engine.
        ttsStatus = TtsStatus.STOPPED
        textToSpeech.shutdown()
        toneGenerator.release()
    }

    /**
     * True while any id is queued, including ones still waiting for onInit, or playing.
     */
    val speaking: Boolean
        get() = utteranceSet.isNotEmpty()

    companion object {
        const val QUEUED = TextToSpeech.QUEUE_ADD
    }

    enum class TtsStatus {
        SUCCESS, ERROR, STOPPED
    }
}

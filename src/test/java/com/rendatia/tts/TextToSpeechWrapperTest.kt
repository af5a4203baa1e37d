/*
 * A Robolectric test of TextToSpeechWrapper. A speak request made before init must return QUEUED.
 * The test then calls init, sets the language and reports a successful onInit, and checks the
 * results: the shadow engine has spoken exactly that string, in Canada French; ttsStatus is
 * SUCCESS; and speaking is false.
 */
package com.rendatia.tts

import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import ca.ixvanor.tpp22.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TextToSpeechWrapperTest {

    @Test
    fun requestsBeforeInitAreQueuedThenSpokenInOrderInTheWrapperLanguage() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A hand-made LifecycleOwner lets the test set the lifecycle state directly; the state
        // only ever reaches CREATED here.
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle(): Lifecycle = registry
        }
        owner.registry.currentState = Lifecycle.State.CREATED
        val tts = TextToSpeechWrapper(owner.lifecycle)

        // Spoken before the engine exists: queued, not lost.
        assertEquals(TextToSpeechWrapper.QUEUED, tts.speak(R.string.app_name, TextToSpeech.QUEUE_ADD, context = context))
        tts.init(context)
        tts.language = Locale.CANADA_FRENCH
        // The test calls onInit by hand to supply the engine's init result, after the language is
        // already set.
        tts.onInit(TextToSpeech.SUCCESS)
        // Runs every task posted to the main looper, so the checks below see the state after them.
        shadowOf(Looper.getMainLooper()).idle()

        // This is the engine most recently constructed, which the assertions take to be the one
        // init created.
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals(listOf(context.getString(R.string.app_name)), engine.spokenTextList)
        assertEquals(Locale.CANADA_FRENCH, engine.currentLanguage)
        assertEquals(TextToSpeechWrapper.TtsStatus.SUCCESS, tts.ttsStatus)
        assertFalse(tts.speaking)
    }
}

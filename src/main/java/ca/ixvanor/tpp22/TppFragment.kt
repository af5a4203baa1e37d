package ca.ixvanor.tpp22

import androidx.fragment.app.Fragment
import com.rendatia.tts.TextToSpeechWrapper

/**
 * Base fragment giving access to the hosting activity's text-to-speech wrapper.
 */
abstract class TppFragment : Fragment() {
    /**
     * Null when the fragment is detached or its host is not a MainActivity.
     */
    val tts: TextToSpeechWrapper?
        get() = (activity as? MainActivity)?.tts
}

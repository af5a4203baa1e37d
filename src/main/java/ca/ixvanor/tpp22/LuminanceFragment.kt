/*
 * Shows a LuminanceSurfaceView and speaks each change to its background level, foreground level
 * and foreground width through the activity's text-to-speech wrapper; the view's running flag
 * follows the fragment's resume and pause.
 */
package ca.ixvanor.tpp22

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.rendatia.tts.TextToSpeechWrapper

class LuminanceFragment : TppFullscreenFragment() {

    private val TAG = this::class.qualifiedName
    /**
     * Looked up on each access, so speech is skipped while the fragment is not attached to a
     * MainActivity or that activity has no wrapper.
     */
    val tts: TextToSpeechWrapper?
        get() = (activity as? MainActivity)?.tts

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return LuminanceSurfaceView(requireContext()).apply {
            // LiveData delivers the current value once the observer becomes active, so the
            // starting levels are spoken too, e.g. "50 background.".
            backgroundValue.observe(viewLifecycleOwner) {
                tts?.speak("$it background.", 0)
            }
            foregroundValue.observe(viewLifecycleOwner) {
                tts?.speak("$it foreground.", 0)
            }
            foregroundWidthMm.observe(viewLifecycleOwner) {
                // One decimal place: a width of 10 mm is read as "10.0 millimetres.".
                val speechText = "%.1f".format(it)
                tts?.speak("$speechText millimetres.", 0)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        (view as? LuminanceSurfaceView)?.running = true
    }

    override fun onPause() {
        super.onPause()
        (view as? LuminanceSurfaceView)?.running = false
    }
}

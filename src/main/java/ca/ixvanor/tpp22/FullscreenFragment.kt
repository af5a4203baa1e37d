/*
 * Gives subclasses a full-screen presentation while they are resumed. onResume forces full
 * brightness, landscape orientation, a screen that stays on, immersive system bars and a hidden
 * action bar, and onPause undoes each of these. The two methods mirror each other, so a setting
 * added on resume needs its reversal on pause, or it carries over into whatever screen shows next.
 */
package ca.ixvanor.tpp22

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
import android.view.View.SYSTEM_UI_FLAG_LOW_PROFILE
import android.view.View.SYSTEM_UI_FLAG_VISIBLE
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

open class FullscreenFragment : Fragment() {
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onResume() {
        super.onResume()
        setBrightnessOverride(requireActivity(), 1.0F)
        requireActivity().requestedOrientation = SCREEN_ORIENTATION_LANDSCAPE
        // Keeps the display awake and lets the window extend past the screen decorations.
        activity?.window?.addFlags(
            FLAG_KEEP_SCREEN_ON or
                    FLAG_LAYOUT_NO_LIMITS
        )
        // Assigning replaces the whole flag set; with sticky immersive mode a swipe shows the bars
        // briefly, then they hide again.
        @Suppress("DEPRECATION")
        activity?.window?.decorView?.systemUiVisibility =
            SYSTEM_UI_FLAG_LOW_PROFILE or
                    SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    SYSTEM_UI_FLAG_FULLSCREEN or
                    SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        (activity as? AppCompatActivity)?.supportActionBar?.hide()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onPause() {
        super.onPause()
        // A negative value drops the brightness override
        setBrightnessOverride(requireActivity(), -1.0F)
        requireActivity().requestedOrientation = SCREEN_ORIENTATION_UNSPECIFIED
        activity?.window?.clearFlags(
            FLAG_KEEP_SCREEN_ON or
                    FLAG_LAYOUT_NO_LIMITS
        )
        // Writing VISIBLE clears every flag set in onResume in one step.
        @Suppress("DEPRECATION")
        activity?.window?.decorView?.systemUiVisibility = SYSTEM_UI_FLAG_VISIBLE
        (activity as? AppCompatActivity)?.supportActionBar?.show()
    }
}

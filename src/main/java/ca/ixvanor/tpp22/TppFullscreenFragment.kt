package ca.ixvanor.tpp22

import android.view.View

/**
 * FullscreenFragment subclass that hides the bottom nav (if it exists) on resume and shows
 * it on pause so that it can be used as a full screen Fragment.
 */
open class TppFullscreenFragment : FullscreenFragment() {

  override fun onResume() {
    super.onResume()
    // Does nothing when the fragment is detached or the layout has no bottom_nav.
    activity?.findViewById<View>(R.id.bottom_nav)?.visibility = View.GONE
  }

  override fun onPause() {
    super.onPause()
    activity?.findViewById<View>(R.id.bottom_nav)?.visibility = View.VISIBLE
  }
}

/*
 * Carries one required string argument, stored under the key "text", between a Bundle or
 * SavedStateHandle and a typed object. The to* methods write that key, and the from* methods read
 * it back, throwing IllegalArgumentException when the key is absent or holds null.
 */
package ca.ixvanor.tpp22

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class TextFragmentArgs(
  val text: String,
) : NavArgs {
  fun toBundle(): Bundle = Bundle().also {
    it.putString("text", this.text)
  }

  fun toSavedStateHandle(): SavedStateHandle = SavedStateHandle().also {
    it.set("text", this.text)
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): TextFragmentArgs {
      // Sets the bundle's class loader before any value is read, so unparcelling uses this app's
      // classes.
      bundle.classLoader = TextFragmentArgs::class.java.classLoader
      val __text : String?
      if (bundle.containsKey("text")) {
        __text = bundle.getString("text")
        // A key that is present but holds null is rejected, just as a missing key is, so the
        // constructor always receives a non-null string.
        if (__text == null) {
          throw IllegalArgumentException("Argument \"text\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"text\" is missing and does not have an android:defaultValue")
      }
      return TextFragmentArgs(__text)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): TextFragmentArgs {
      val __text : String?
      if (savedStateHandle.contains("text")) {
        __text = savedStateHandle["text"]
        if (__text == null) {
          throw IllegalArgumentException("Argument \"text\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"text\" is missing and does not have an android:defaultValue")
      }
      return TextFragmentArgs(__text)
    }
  }
}

/*
 * Carries the single nullable testSession argument between a Bundle or SavedStateHandle and a
 * typed object. toBundle and toSavedStateHandle store it under the key "testSession", and
 * fromBundle and fromSavedStateHandle read that same key back. Each method checks at run time
 * whether VisualFieldTestSessionConfig is Parcelable or Serializable and throws
 * UnsupportedOperationException if it is neither. The readers also throw IllegalArgumentException
 * when the key is absent, although a stored null is accepted and yields a null testSession.
 */
package ca.ixvanor.tpp22

import android.os.Bundle
import android.os.Parcelable

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

import java.io.Serializable

data class SelectProfileFragmentArgs(
  val testSession: VisualFieldTestSessionConfig?
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    // Parcelable is checked first, so a type implementing both is stored as a Parcelable.
    if (Parcelable::class.java.isAssignableFrom(VisualFieldTestSessionConfig::class.java)) {
      result.putParcelable("testSession", this.testSession as Parcelable?)
    } else if (Serializable::class.java.isAssignableFrom(VisualFieldTestSessionConfig::class.java)) {
      result.putSerializable("testSession", this.testSession as Serializable?)
    } else {
      throw UnsupportedOperationException(VisualFieldTestSessionConfig::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    if (Parcelable::class.java.isAssignableFrom(VisualFieldTestSessionConfig::class.java)) {
      result.set("testSession", this.testSession as Parcelable?)
    } else if (Serializable::class.java.isAssignableFrom(VisualFieldTestSessionConfig::class.java)) {
      result.set("testSession", this.testSession as Serializable?)
    } else {
      throw UnsupportedOperationException(VisualFieldTestSessionConfig::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): SelectProfileFragmentArgs {
      // Sets the class loader so the stored config object can be rebuilt from this app's classes.
      bundle.setClassLoader(SelectProfileFragmentArgs::class.java.classLoader)
      val __testSession : VisualFieldTestSessionConfig?
      if (bundle.containsKey("testSession")) {
        if (Parcelable::class.java.isAssignableFrom(VisualFieldTestSessionConfig::class.java) ||
            Serializable::class.java.isAssignableFrom(VisualFieldTestSessionConfig::class.java)) {
          // A present key holding null gives a null testSession; a value of another type would
          // fail this cast with ClassCastException.
          __testSession = bundle.get("testSession") as VisualFieldTestSessionConfig?
        } else {
          throw UnsupportedOperationException(VisualFieldTestSessionConfig::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        // The key must exist because no default value is provided.
        throw IllegalArgumentException("Required argument \"testSession\" is missing and does not have an android:defaultValue")
      }
      return SelectProfileFragmentArgs(__testSession)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): SelectProfileFragmentArgs {
      val __testSession : VisualFieldTestSessionConfig?
      if (savedStateHandle.contains("testSession")) {
        if (Parcelable::class.java.isAssignableFrom(VisualFieldTestSessionConfig::class.java) ||
            Serializable::class.java.isAssignableFrom(VisualFieldTestSessionConfig::class.java)) {
          // The handle returns the stored object directly, so no class loader step is needed here.
          __testSession = savedStateHandle.get<VisualFieldTestSessionConfig?>("testSession")
        } else {
          throw UnsupportedOperationException(VisualFieldTestSessionConfig::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"testSession\" is missing and does not have an android:defaultValue")
      }
      return SelectProfileFragmentArgs(__testSession)
    }
  }
}

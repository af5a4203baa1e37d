/*
 * Carries one required VisualFieldTestConfig navigation argument and converts it to and from a
 * Bundle or a SavedStateHandle, always under the key "testConfig". The write methods choose
 * Parcelable or Serializable storage from the declared type VisualFieldTestConfig, not from the
 * runtime object, and throw UnsupportedOperationException when it is neither. The read methods
 * throw IllegalArgumentException for a missing key or a null value, so returned args never hold a
 * null config.
 */
package ca.ixvanor.tpp22

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import com.rendatia.ktvflib.core.config.VisualFieldTestConfig
import java.io.Serializable

data class VisualFieldViewPatternFragmentArgs(val testConfig: VisualFieldTestConfig) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    // Parcelable is checked first, so a type implementing both interfaces is stored with
    // putParcelable rather than putSerializable.
    if (Parcelable::class.java.isAssignableFrom(VisualFieldTestConfig::class.java)) {
      result.putParcelable("testConfig", this.testConfig as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(VisualFieldTestConfig::class.java)) {
      result.putSerializable("testConfig", this.testConfig as Serializable)
    } else {
      throw UnsupportedOperationException(VisualFieldTestConfig::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    if (Parcelable::class.java.isAssignableFrom(VisualFieldTestConfig::class.java)) {
      // The same key and the same type choice as toBundle are used, so fromSavedStateHandle can
      // read what this writes.
      result.set("testConfig", this.testConfig as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(VisualFieldTestConfig::class.java)) {
      result.set("testConfig", this.testConfig as Serializable)
    } else {
      throw UnsupportedOperationException(VisualFieldTestConfig::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): VisualFieldViewPatternFragmentArgs {
      // A Bundle unparcels custom classes with its class loader, so the loader that holds the
      // app's own classes is set before testConfig is read.
      bundle.setClassLoader(VisualFieldViewPatternFragmentArgs::class.java.classLoader)
      val __testConfig : VisualFieldTestConfig?
      if (bundle.containsKey("testConfig")) {
        if (Parcelable::class.java.isAssignableFrom(VisualFieldTestConfig::class.java) ||
            Serializable::class.java.isAssignableFrom(VisualFieldTestConfig::class.java)) {
          // bundle.get returns whatever was stored under the key; if that value is some other
          // non-null type, this cast throws ClassCastException.
          __testConfig = bundle.get("testConfig") as VisualFieldTestConfig?
        } else {
          throw UnsupportedOperationException(VisualFieldTestConfig::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__testConfig == null) {
          throw IllegalArgumentException("Argument \"testConfig\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"testConfig\" is missing and does not have an android:defaultValue")
      }
      return VisualFieldViewPatternFragmentArgs(__testConfig)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): VisualFieldViewPatternFragmentArgs
        {
      val __testConfig : VisualFieldTestConfig?
      if (savedStateHandle.contains("testConfig")) {
        if (Parcelable::class.java.isAssignableFrom(VisualFieldTestConfig::class.java) ||
            Serializable::class.java.isAssignableFrom(VisualFieldTestConfig::class.java)) {
          // No class loader is set on this path, and the nullable type lets a stored null reach
          // the check below instead of failing here.
          __testConfig = savedStateHandle.get<VisualFieldTestConfig?>("testConfig")
        } else {
          throw UnsupportedOperationException(VisualFieldTestConfig::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__testConfig == null) {
          throw IllegalArgumentException("Argument \"testConfig\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"testConfig\" is missing and does not have an android:defaultValue")
      }
      return VisualFieldViewPatternFragmentArgs(__testConfig)
    }
  }
}

/*
 * Carries one required session config between navigation destinations, stored under the key
 * "testSession" in either a Bundle or a SavedStateHandle. The two writers and two reading
 * factories all choose Parcelable first and then Serializable by testing the config class at
 * runtime. VisualFieldTestSessionConfig is declared Serializable only, so the Serializable path is
 * the one taken. Reading throws IllegalArgumentException when the key is absent or holds null, so
 * the sender must always supply the argument.
 */
package ca.ixvanor.tpp22

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import java.io.Serializable

data class VisualFieldTestFragmentArgs(
    val testSession: VisualFieldTestSessionConfig
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // The test is on the declared class, not on the instance, so every call takes the same
        // branch.
        if (Parcelable::class.java.isAssignableFrom(VisualFieldTestSessionConfig::class.java)) {
            result.putParcelable("testSession", this.testSession as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(VisualFieldTestSessionConfig::class.java)) {
            result.putSerializable("testSession", this.testSession as Serializable)
        } else {
            // Reached only if the config type implements neither interface.
            throw UnsupportedOperationException(VisualFieldTestSessionConfig::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        if (Parcelable::class.java.isAssignableFrom(VisualFieldTestSessionConfig::class.java)) {
            result.set("testSession", this.testSession as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(VisualFieldTestSessionConfig::class.java)) {
            result.set("testSession", this.testSession as Serializable)
        } else {
            throw UnsupportedOperationException(VisualFieldTestSessionConfig::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): VisualFieldTestFragmentArgs {
            // The class loader is set before reading so that the bundle can resolve the app's
            // config class when it unpacks the stored value.
            bundle.classLoader = VisualFieldTestFragmentArgs::class.java.classLoader
            val __testSession : VisualFieldTestSessionConfig?
            if (bundle.containsKey("testSession")) {
                if (Parcelable::class.java.isAssignableFrom(VisualFieldTestSessionConfig::class.java) ||
                    Serializable::class.java.isAssignableFrom(VisualFieldTestSessionConfig::class.java)) {
                    // A value of another type under this key makes the cast throw
                    // ClassCastException rather than give null.
                    __testSession = bundle.get("testSession") as VisualFieldTestSessionConfig?
                } else {
                    throw UnsupportedOperationException(VisualFieldTestSessionConfig::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A present key holding null is rejected because the argument is non-null.
                if (__testSession == null) {
                    throw IllegalArgumentException("Argument \"testSession\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"testSession\" is missing and does not have an android:defaultValue")
            }
            return VisualFieldTestFragmentArgs(__testSession)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
                VisualFieldTestFragmentArgs {
            val __testSession : VisualFieldTestSessionConfig?
            if (savedStateHandle.contains("testSession")) {
                if (Parcelable::class.java.isAssignableFrom(VisualFieldTestSessionConfig::class.java) ||
                    Serializable::class.java.isAssignableFrom(VisualFieldTestSessionConfig::class.java)) {
                    // Both type checks pass here for the same reason as in fromBundle, so only the
                    // null and missing cases below can fail.
                    __testSession = savedStateHandle.get<VisualFieldTestSessionConfig?>("testSession")
                } else {
                    throw UnsupportedOperationException(VisualFieldTestSessionConfig::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                if (__testSession == null) {
                    throw IllegalArgumentException("Argument \"testSession\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"testSession\" is missing and does not have an android:defaultValue")
            }
            return VisualFieldTestFragmentArgs(__testSession)
        }
    }
}

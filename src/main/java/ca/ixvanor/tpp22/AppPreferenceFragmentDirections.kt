/*
 * Builds typed navigation actions from the app preference screen to five destinations. Actions
 * without arguments use ActionOnlyNavDirections. The two actions that carry data use private data
 * classes, whose getArguments packs the value into a Bundle under the key the destination reads.
 * The private constructor leaves the companion factories as the only entry point.
 */
package ca.ixvanor.tpp22

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.rendatia.ktvflib.core.config.VisualFieldTestConfig
import java.io.Serializable

class AppPreferenceFragmentDirections private constructor() {
  companion object {
    fun actionAppPreferenceFragmentToCalibLiveQueryFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_appPreferenceFragment_to_calibLiveQueryFragment)

    fun actionAppPreferenceFragmentToBrightnessFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_appPreferenceFragment_to_brightnessFragment)

    fun actionAppPreferenceFragmentToVisualFieldViewPatternFragment(testConfig:
        VisualFieldTestConfig): NavDirections =
        ActionAppPreferenceFragmentToVisualFieldViewPatternFragment(testConfig)

    fun actionAppPreferenceFragmentToTextFragment(text: String): NavDirections =
        ActionAppPreferenceFragmentToTextFragment(text)

    fun actionAppPreferenceFragmentToVisualFieldCalibrationFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_appPreferenceFragment_to_visualFieldCalibrationFragment)
  }

  /**
   * Because this is a data class, two directions holding equal configs compare equal.
   */
  private data class ActionAppPreferenceFragmentToVisualFieldViewPatternFragment(
    val testConfig: VisualFieldTestConfig
  ) : NavDirections {
    override fun getActionId(): Int =
        R.id.action_appPreferenceFragment_to_visualFieldViewPatternFragment

    @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
        val result = Bundle()
        // Parcelable is checked first, so a type implementing both interfaces is written as a
        // Parcelable; a type implementing neither makes navigation throw when the arguments are
        // requested.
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
  }

  private data class ActionAppPreferenceFragmentToTextFragment(
    val text: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_appPreferenceFragment_to_textFragment

    override fun getArguments(): Bundle {
        val result = Bundle()
        // The key "text" must match the argument name the destination expects.
        result.putString("text", this.text)
        return result
      }
  }
}

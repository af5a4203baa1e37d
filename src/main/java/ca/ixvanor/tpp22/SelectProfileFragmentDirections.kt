/*
 * Builds the navigation requests that lead out of the profile-selection screen. One goes to
 * profile creation and carries no arguments. The other goes to the visual field test and packs a
 * session config into a Bundle under the key "testSession". Because the constructor is private,
 * callers get NavDirections values only from the companion factories.
 */
package ca.ixvanor.tpp22

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import java.io.Serializable

class SelectProfileFragmentDirections private constructor() {
  private data class ActionSelectProfileFragmentToVisualFieldTestFragment(
    val testSession: VisualFieldTestSessionConfig
  ) : NavDirections {
    override fun getActionId() = R.id.action_selectProfileFragment_to_visualFieldTestFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // The type check runs each time the arguments are requested, and Parcelable wins if the
      // config implements both interfaces. The receiving screen must read the same "testSession"
      // key.
      if (Parcelable::class.java.isAssignableFrom(VisualFieldTestSessionConfig::class.java)) {
        result.putParcelable("testSession", this.testSession as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(VisualFieldTestSessionConfig::class.java)) {
        result.putSerializable("testSession", this.testSession as Serializable)
      } else {
        throw UnsupportedOperationException(VisualFieldTestSessionConfig::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }

  companion object {
    fun actionSelectProfileFragmentToCreateProfileFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_selectProfileFragment_to_createProfileFragment)


    fun actionSelectProfileFragmentToVisualFieldTestFragment(testSession: VisualFieldTestSessionConfig):
        NavDirections = ActionSelectProfileFragmentToVisualFieldTestFragment(testSession)
  }
}

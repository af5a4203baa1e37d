/*
 * Builds the navigation requests that lead out of the start-test screen. One goes to profile
 * selection and carries an optional session config under "testSession". The other goes to starting
 * a test from the server and carries nothing.
 */
package ca.ixvanor.tpp22

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import java.io.Serializable

class StartTestFragmentDirections private constructor() {
  private data class ActionStartTestFragmentToSelectProfileFragment(
    val testSession: VisualFieldTestSessionConfig?
  ) : NavDirections {
    override fun getActionId() = R.id.action_startTestFragment_to_selectProfileFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      if (Parcelable::class.java.isAssignableFrom(VisualFieldTestSessionConfig::class.java)) {
        // Unlike the profile-selection direction, the config may be null here. The nullable casts
        // let a null config through, so the Bundle then holds a null value under "testSession"
        // instead of leaving the key out.
        result.putParcelable("testSession", this.testSession as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(VisualFieldTestSessionConfig::class.java)) {
        result.putSerializable("testSession", this.testSession as Serializable?)
      } else {
        throw UnsupportedOperationException(VisualFieldTestSessionConfig::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }

  companion object {
    /**
     * Passing null still yields a valid direction, because the null check is left to whichever
     * screen reads the argument.
     */
    fun actionStartTestFragmentToSelectProfileFragment(testSession: VisualFieldTestSessionConfig?):
        NavDirections = ActionStartTestFragmentToSelectProfileFragment(testSession)


    fun actionStartTestFragmentToStartTestFromServerFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_startTestFragment_to_startTestFromServerFragment)
  }
}

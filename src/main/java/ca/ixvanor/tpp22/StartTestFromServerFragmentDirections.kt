/*
 * Builds the single navigation request from the server-start screen to the visual field test,
 * packing the received session config into a Bundle under "testSession".
 * StartTestFromServerFragment.navigateToTestSession uses it to start the test.
 */
package ca.ixvanor.tpp22

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable

class StartTestFromServerFragmentDirections private constructor() {
  private data class ActionStartTestFromServerFragmentToVisualFieldTestFragment(
    val testSession: VisualFieldTestSessionConfig
  ) : NavDirections {
    override fun getActionId() =
        R.id.action_startTestFromServerFragment_to_visualFieldTestFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      if (Parcelable::class.java.isAssignableFrom(VisualFieldTestSessionConfig::class.java)) {
        result.putParcelable("testSession", this.testSession as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(VisualFieldTestSessionConfig::class.java)) {
        result.putSerializable("testSession", this.testSession as Serializable)
      } else {
        // This is reached only if the config class implements neither interface. It then fails at
        // every navigation attempt rather than when the direction object is created.
        throw UnsupportedOperationException(VisualFieldTestSessionConfig::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }

  companion object {
    fun actionStartTestFromServerFragmentToVisualFieldTestFragment(testSession:
        VisualFieldTestSessionConfig): NavDirections =
        ActionStartTestFromServerFragmentToVisualFieldTestFragment(testSession)
  }
}

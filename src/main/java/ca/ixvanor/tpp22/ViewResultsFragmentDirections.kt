/*
 * Builds the navigation action from the results screen to the report screen, carrying a JSON
 * string and a print flag as Bundle arguments.
 */
package ca.ixvanor.tpp22

import android.os.Bundle
import androidx.navigation.NavDirections

class ViewResultsFragmentDirections private constructor() {
  private data class ActionViewResultsFragmentToViewReportFragment(
    val singleFieldResultJson: String,
    val startPrintJob: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_viewResultsFragment_to_viewReportFragment

    /**
     * Both keys are always written, so startPrintJob arrives as false when the caller leaves it
     * out.
     */
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("singleFieldResultJson", this.singleFieldResultJson)
      result.putBoolean("startPrintJob", this.startPrintJob)
      return result
    }
  }

  companion object {
    fun actionViewResultsFragmentToViewReportFragment(singleFieldResultJson: String,
        startPrintJob: Boolean = false): NavDirections =
        ActionViewResultsFragmentToViewReportFragment(singleFieldResultJson, startPrintJob)
  }
}

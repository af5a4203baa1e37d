/*
 * Typed navigation arguments for the report screen: a required result JSON string and a
 * startPrintJob flag that defaults to false. The to* methods write both keys. fromBundle and
 * fromSavedStateHandle read them back, throwing IllegalArgumentException when the JSON key is
 * missing or null, and falling back to false when the flag key is absent.
 */
package ca.ixvanor.tpp22

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class ViewReportFragmentArgs(
  val singleFieldResultJson: String,
  val startPrintJob: Boolean = false
) : NavArgs {
  fun toBundle(): Bundle = Bundle().also {
    it.putString("singleFieldResultJson", this.singleFieldResultJson)
    it.putBoolean("startPrintJob", this.startPrintJob)
  }

  fun toSavedStateHandle(): SavedStateHandle = SavedStateHandle().also {
    it.set("singleFieldResultJson", this.singleFieldResultJson)
    it.set("startPrintJob", this.startPrintJob)
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): ViewReportFragmentArgs {
      bundle.classLoader = ViewReportFragmentArgs::class.java.classLoader
      val __singleFieldResultJson : String?
      if (bundle.containsKey("singleFieldResultJson")) {
        __singleFieldResultJson = bundle.getString("singleFieldResultJson")
        // A key that is present but holds null fails with its own message, separate from the
        // missing-key error.
        if (__singleFieldResultJson == null) {
          throw IllegalArgumentException("Argument \"singleFieldResultJson\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"singleFieldResultJson\" is missing and does not have an android:defaultValue")
      }
      val __startPrintJob : Boolean
      if (bundle.containsKey("startPrintJob")) {
        // Bundle.getBoolean returns a primitive, so this path needs no null check, unlike the
        // SavedStateHandle path.
        __startPrintJob = bundle.getBoolean("startPrintJob")
      } else {
        __startPrintJob = false
      }
      return ViewReportFragmentArgs(__singleFieldResultJson, __startPrintJob)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): ViewReportFragmentArgs {
      val __singleFieldResultJson : String?
      if (savedStateHandle.contains("singleFieldResultJson")) {
        __singleFieldResultJson = savedStateHandle["singleFieldResultJson"]
        if (__singleFieldResultJson == null) {
          throw IllegalArgumentException("Argument \"singleFieldResultJson\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"singleFieldResultJson\" is missing and does not have an android:defaultValue")
      }
      val __startPrintJob : Boolean?
      if (savedStateHandle.contains("startPrintJob")) {
        // A SavedStateHandle can hold an explicit null for this key; that case throws, and only an
        // absent key yields false.
        __startPrintJob = savedStateHandle["startPrintJob"]
        if (__startPrintJob == null) {
          throw IllegalArgumentException("Argument \"startPrintJob\" of type boolean does not support null values")
        }
      } else {
        __startPrintJob = false
      }
      return ViewReportFragmentArgs(__singleFieldResultJson, __startPrintJob)
    }
  }
}

/*
 * Declares an abstract ViewModel that exposes left and right loading visibility and text as
 * LiveData, and an onStop hook that subclasses implement.
 */
package ca.ixvanor.tpp22.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

abstract class AbstractVisualFieldViewModel: ViewModel() {
    abstract fun onStop()
    abstract val leftLoadingVisibility: LiveData<Int>
    abstract val rightLoadingVisibility: LiveData<Int>
    abstract val leftText: LiveData<String>
    abstract val rightText: LiveData<String>
}

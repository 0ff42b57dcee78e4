/*
 * Function object that returns the host activity's ViewModelStore, which gives ViewModels activity
 * scope; it throws when the fragment is detached.
 */
package com.evlazo.android.offline

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class ActivityViewModelStoreProvider(
    private val fragment: Fragment
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment
        .requireActivity().viewModelStore
}

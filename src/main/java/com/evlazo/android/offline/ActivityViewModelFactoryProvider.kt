/*
 * Function object that returns the host activity's default ViewModel factory; requireActivity
 * throws if the fragment is detached.
 */
package com.evlazo.android.offline

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

internal class ActivityViewModelFactoryProvider(
    private val fragment: Fragment,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory =
        fragment.requireActivity().defaultViewModelProviderFactory
}

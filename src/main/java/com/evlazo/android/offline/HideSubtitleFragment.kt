/*
 * Callable that hides the subtitle fragment by setting the view model's flag to false.
 */
package com.evlazo.android.offline

internal class HideSubtitleFragment(
    private val vm: OfflinePlayerViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.showSubtitleFragment.value = false
    }
}

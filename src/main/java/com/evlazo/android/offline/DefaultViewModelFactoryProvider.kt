/*
 * Wraps the activity's default ViewModel factory in a no-argument function, reading it anew on
 * each call.
 */
package com.evlazo.android.offline

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryProvider(val activity: ComponentActivity) : Function0<ViewModelProvider.Factory> {
    override fun invoke() = activity.defaultViewModelProviderFactory
}

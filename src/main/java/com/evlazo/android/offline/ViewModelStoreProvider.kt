/*
 * Exposes the activity's ViewModelStore as a no-argument function, read on every invocation.
 */
package com.evlazo.android.offline

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(val owner: ComponentActivity) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = owner.viewModelStore
}

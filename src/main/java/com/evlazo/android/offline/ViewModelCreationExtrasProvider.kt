/*
 * Returns the producer's extras when it exists and gives non-null, otherwise the activity's
 * default creation extras.
 */
package com.evlazo.android.offline

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelCreationExtrasProvider(val extrasProducer: (() -> CreationExtras?)?, val owner: ComponentActivity) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: owner.defaultViewModelCreationExtras
}

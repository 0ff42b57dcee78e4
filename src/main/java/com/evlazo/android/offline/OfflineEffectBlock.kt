package com.evlazo.android.offline

import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state, so one instance can be shared; invoking it never touches the scope.
 */
class OfflineEffectBlock {
    // Intentionally does nothing when launched.
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
    }
}

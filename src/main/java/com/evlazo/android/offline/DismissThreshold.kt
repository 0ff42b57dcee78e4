/*
 * Supplies the swipe-to-dismiss threshold for each direction: a start-to-end swipe must cover a
 * quarter of the distance, while any other direction needs half.
 */
package com.evlazo.android.offline

import androidx.compose.material.DismissDirection
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.FractionalThreshold
import androidx.compose.material.ThresholdConfig

@ExperimentalMaterialApi
object DismissThreshold : (DismissDirection) -> ThresholdConfig {
    override fun invoke(direction: DismissDirection): ThresholdConfig {
        return FractionalThreshold(if (direction == DismissDirection.StartToEnd) 0.25f else 0.5f)
    }
}

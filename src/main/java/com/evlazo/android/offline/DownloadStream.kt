/*
 * Because this is a data class, equality includes recompositionUpdateTimestamp, so rows built in
 * different milliseconds differ even for identical downloads.
 */
package com.evlazo.android.offline

import com.evlazo.android.fokusonlibrary.model.Download

data class DownloadStream(
    var stream: Download,
    val cover: Download,
    val isGroup: Boolean,
    val isValid : Boolean,
    val numberOfItemsInGroup : Int,
    val recompositionUpdateTimestamp: Long)

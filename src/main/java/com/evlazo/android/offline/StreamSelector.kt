/*
 * Returns the stream property of a DownloadStream item, typed as a nullable Any.
 */
package com.evlazo.android.offline

object StreamSelector : (DownloadStream) -> Any? {
    override fun invoke(listItem: DownloadStream): Any? {
        return listItem.stream
    }
}

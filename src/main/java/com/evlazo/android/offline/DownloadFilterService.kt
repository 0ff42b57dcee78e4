/*
 * Turns a flat list of downloads into DownloadStream rows: STREAM entries become rows, and a FILE
 * entry in the same folder with an image URL serves as each row's cover. getStreamDownloads
 * collapses streams sharing a groupId into one row with a member count, while
 * getStreamDownloadsFromGroupId lists a single group's streams individually. The class holds no
 * state, and every row is stamped with the current time when built.
 */
package com.evlazo.android.offline

import com.evlazo.android.fokusonlibrary.model.Download
import com.evlazo.android.fokusonlibrary.model.DownloadStatus

class DownloadFilterService {

    /**
     * Lists every STREAM of the group, in-progress ones included, each flagged as not a group with
     * count 1 and its own validity.
     */
    fun getStreamDownloadsFromGroupId(downloadItems: List<Download>, groupId: String): List<DownloadStream> {
        val streamDownloads = mutableListOf<DownloadStream>()
        for (item in downloadItems) {
            if (item.type == "STREAM" && item.groupId == groupId) {
                val cover = getCoverDownload(item, downloadItems)
                streamDownloads.add(DownloadStream(item, cover,false, isValid(item), 1, System.currentTimeMillis()))
            }
        }
        return streamDownloads

    }

    fun getStreamDownloads(downloadItems: List<Download>): List<DownloadStream> {
        val streamDownloads = mutableListOf<DownloadStream>()
        val groupsList = mutableListOf<String>()
        for (item in downloadItems) {
            if (item.type == "STREAM" && item.downloadStatus != DownloadStatus.DOWNLOAD_STATUS_IN_PROGRESS) {
                val groupId = item.groupId
                // A groupId with only one STREAM is not a group: with A and B in g1 and C in g2, A
                // gives one row counting 2 and C a plain row.
                val isGroup = groupId != null && isPartOfGroup(downloadItems, groupId)
                val cover = getCoverDownload(item, downloadItems)
                if (!isGroup) {
                    streamDownloads.add(DownloadStream(item, cover, isGroup, isValid(item), 1, System.currentTimeMillis()))
                }else{
                    // Only the first member seen represents its group and supplies the cover, and
                    // the group row is always marked valid.
                    if (!groupsList.contains(item.groupId)){
                        groupsList.add(item.groupId)
                        // The count includes in-progress members, because getGroupCount does not
                        // filter by status.
                        val numberOfItemsInGroup = getGroupCount(downloadItems, groupId)
                        streamDownloads.add(DownloadStream(item, cover, isGroup, isValid = true , numberOfItemsInGroup, System.currentTimeMillis()))
                    }
                }
            }
        }
        return streamDownloads
    }

    /**
     * A value of -1 marks an unset limit; with first playback at 1000 and validity 500, the item
     * turns invalid once the clock passes 1500. Otherwise only finished downloads are valid.
     */
    private fun isValid(item: Download): Boolean {
        if (item.numberOfPlaybacksLeft == 0) {
            return false
        }
        if (item.playbackExpiry != -1L && item.playbackExpiry < System.currentTimeMillis()) {
            return false
        }
        if (item.firstPlaybackTimestamp != -1L && item.validityAfterFirstPlayback != -1L) {
            if ((item.firstPlaybackTimestamp + item.validityAfterFirstPlayback) < System.currentTimeMillis()) {
                return false
            }
        }
        return item.downloadStatus == DownloadStatus.DOWNLOAD_STATUS_DONE
    }

    fun getGroupCount(downloadItems: List<Download>, groupId: String): Int {
        var itemsCount = 0

        for (item in downloadItems) {
            if (item.type == "STREAM" && item.groupId == groupId) {
                itemsCount++
            }
        }
        return itemsCount
    }

    fun isPartOfGroup(downloadItems: List<Download>, groupId: String): Boolean {
        var itemsCount = 0
        for (item in downloadItems) {
            if (item.type == "STREAM" && item.groupId == groupId) {
                itemsCount++
            }
            if (itemsCount > 1) {
                return true
            }
        }
        return false
    }

    /**
     * The image check is a substring match anywhere in originUrl, and the first qualifying FILE in
     * the list wins.
     */
    private fun getCoverDownload(downloadStream: Download, downloadItems: List<Download>): Download {
        for (item in downloadItems) {
            if (downloadStream.folder == item.folder
                && item.type == "FILE") {
                if (item.originUrl != null) {
                    if (item.originUrl.contains(".png") || item.originUrl.contains(
                            ".jpg"
                        ) || item.originUrl.contains(
                            ".jpeg"
                        )
                    ) {
                        return item
                    }

                }
            }
        }
        // No cover found load placeholder
        val placeHolder = Download()
        placeHolder.downloadProgress = 100
        placeHolder.downloadStatus = DownloadStatus.DOWNLOAD_STATUS_FAILED_UNKNOWN
        placeHolder.assetUrl = "url"
        return placeHolder

    }
}

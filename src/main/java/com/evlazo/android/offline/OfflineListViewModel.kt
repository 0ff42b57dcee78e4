/*
 * Keeps Compose state for an offline downloads list: the download streams grouped by validity, and
 * a flag for internet access. Edits and deletions go through DownloadController. Each of them ends
 * by calling updateDownloadStreamsMutableData, which reloads the downloads 500 ms later on the
 * main thread and regroups them. As a lifecycle observer, the class registers for network changes
 * on resume and unregisters on pause. Network callbacks write the flag after a one second delay.
 * The group id set by setGroupId decides whether the reload keeps only that group's streams.
 */
package com.evlazo.android.offline

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.evlazo.android.fokusonlibrary.api.ApplicationController
import com.evlazo.android.fokusonlibrary.api.DownloadController
import com.evlazo.android.fokusonlibrary.model.ConnectionType
import com.evlazo.android.fokusonlibrary.model.Download
import com.evlazo.android.service.DownloadForegroundService

class OfflineListViewModel(application: Application): AndroidViewModel(application), ApplicationController.OnApplicationNetworkListener,
    DefaultLifecycleObserver {
    /**
     * Singleton fetched once per ViewModel and used both for the network listener and for isOnline
     * checks.
     */
    private var applicationController: ApplicationController = ApplicationController.getInstance(getApplication())

    /**
     * The true key holds valid streams and the false key holds invalid ones. A key is missing when
     * no stream has that validity. The map stays empty until the first delayed reload runs.
     */
    val mutableStateDownloadStreams: MutableState<Map<Boolean, List<DownloadStream>>> = mutableStateOf(emptyMap<Boolean, List<DownloadStream>>())
    /**
     * The empty default means no group is set, so the reload shows all stream downloads. The value
     * is read only when the delayed reload runs.
     */
    private var mGroupId = ""

    val internetAvailable = mutableStateOf(false)


    /**
     * The first load is scheduled here, and the flag starts as true until onResume reads
     * isOnline().
     */
    init {
        updateDownloadStreamsMutableData()
        internetAvailable.value = true
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        applicationController.registerOnApplicationNetworkListener(this)

        // The flag and the list are refreshed each time the observed lifecycle resumes.
        internetAvailable.value = applicationController.isOnline()
        updateDownloadStreamsMutableData()
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        // Network callbacks stop while paused, so changes in that time are picked up by the
        // isOnline read in onResume.
        applicationController.unRegisterOnApplicationNetworkListener()
    }

    override fun onApplicationServiceNetworkChange(online: Boolean, connectionType: ConnectionType?) {
        // The write runs on the main thread 1000 ms later. Each change posts its own write, so
        // when changes come quickly the last one posted wins.
        Handler(Looper.getMainLooper()).postDelayed({
            internetAvailable.value = online
        }, 1000)

    }

    fun updateDownload(download: Download) {
        val downloadController: DownloadController = DownloadController.getInstance(getApplication(),
            DownloadForegroundService::class.java)

        // The list refresh is delayed, so the state does not show this update when the method
        // returns.
        downloadController.updateDownload(download)
        updateDownloadStreamsMutableData()
    }

    fun deleteDownload(downloadStream: DownloadStream){
        val downloadController: DownloadController = DownloadController.getInstance(getApplication(),
            DownloadForegroundService::class.java)
        // Both the stream download and its cover download are removed.
        downloadController.deleteDownload(downloadStream.stream)
        downloadController.deleteDownload(downloadStream.cover)

        updateDownloadStreamsMutableData()

    }

    fun deleteDownloadsFromGroupId(groupId: String){
        val downloadController: DownloadController = DownloadController.getInstance(getApplication(),
            DownloadForegroundService::class.java)
        // Every returned download is checked, and only those whose group id equals groupId are
        // deleted. If none match, the list is still refreshed.
        val downloads: List<Download> = downloadController.getDownloads(-1)
        for (download in downloads) {
            if (download.getGroupId() == groupId) downloadController.deleteDownload(
                download
            )
        }
        updateDownloadStreamsMutableData()
    }

    fun setGroupId(groupId: String){
        mGroupId = groupId
    }

    fun getGroupId(): String {
        return mGroupId
    }

    fun updateDownloadStreamsMutableData(){
        // Each call schedules its own reload, so several quick calls reload several times.
        Handler(Looper.getMainLooper()).postDelayed({
            if (mGroupId.equals("")){
                val downloadController: DownloadController = DownloadController.getInstance(getApplication(),
                    DownloadForegroundService::class.java)
                val downloads: List<Download> = downloadController.getDownloads(-1)
                val downloadFilterService = DownloadFilterService()
                // compareBy { !it } turns true into false, which sorts first. For example, keys
                // {false, true} come out in the order [true, false].
                val streamDownloads = downloadFilterService.getStreamDownloads(downloads)
                //Group the stream downloads by validity, valid ones first
                mutableStateDownloadStreams.value =  streamDownloads.groupBy{it.isValid}.toSortedMap(compareBy { !it })
            }
            else  {
                val downloadController: DownloadController = DownloadController.getInstance(getApplication(),
                    DownloadForegroundService::class.java)
                val downloads: List<Download> = downloadController.getDownloads(-1)
                val downloadFilterService = DownloadFilterService()
                // Same as the other branch, but only streams from the downloads of mGroupId are
                // kept before grouping.
                val streamDownloads = downloadFilterService.getStreamDownloadsFromGroupId(downloads,mGroupId)
                //Group the stream downloads by validity, valid ones first
                mutableStateDownloadStreams.value =  streamDownloads.groupBy{it.isValid}.toSortedMap(compareBy { !it })

            }


        }, 500)

    }

}

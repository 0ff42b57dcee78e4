/*
 * Builds the offline screen as a Scaffold whose top bar comes from OfflineTopBarHost and whose
 * body comes from OfflineActivityContent. The body gets the download list, a
 * DownloadFilterService, the context, and the scaffold state and coroutine scope. Top-level
 * helpers let that content open a download group in a new OfflineActivity, start
 * OfflinePlayerActivity for valid downloads, and show snackbars through the shared scaffold state.
 */
package com.evlazo.android.offline

import android.content.Context
import android.content.Intent
import androidx.compose.material.Scaffold
import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.evlazo.android.fokusonlibrary.api.DownloadController
import com.evlazo.android.service.DownloadForegroundService
import java.io.Serializable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OfflineActivityOnCreateContent(val activity: OfflineActivity) {
    @Composable
    operator fun invoke() {
        // LocalContext can only be read inside a composable, so it is captured here and handed
        // down to the content.
        val context = LocalContext.current
        val downloadController = DownloadController.getInstance(activity.application, DownloadForegroundService::class.java)
        val data = downloadController.getDownloads(-1L)
        val filterService = DownloadFilterService()
        // remember keeps one SnackbarHostState across recompositions, so queued or showing
        // snackbars are not lost when the screen recomposes.
        val scaffoldState = rememberScaffoldState(
            snackbarHostState = remember { SnackbarHostState() })
        // This scope is tied to the composition and is cancelled when it leaves, which also
        // cancels pending snackbars launched through showSnackbar.
        val coroutineScope = rememberCoroutineScope()

        Scaffold(
            scaffoldState = scaffoldState,
            topBar = {
                OfflineTopBarHost(activity)()
            },
            content = {
                OfflineActivityContent(
                    filterService,
                    data,
                    activity,
                    context,
                    coroutineScope,
                    scaffoldState
                )(it)
            }
        )
    }
}

    internal fun openGroupListView(download: DownloadStream, context: Context) {
        val intent = Intent(context, OfflineActivity::class.java)
        // The cast throws ClassCastException if stream is not Serializable.
        intent.putExtra("INTENT_GROUPID_DOWNLOAD", download.stream as Serializable)
        context.startActivity(intent)
    }

    internal fun startOfflinePlayback(download: DownloadStream, context: Context, onFailedStartPlay: ()->Unit) {
        // An invalid download starts no activity; reporting the failure is left to the caller's
        // callback.
        if(download.isValid) {
            val intent = Intent(context, OfflinePlayerActivity::class.java)
            intent.putExtra("DOWNLOAD", download.stream as Serializable)
            context.startActivity(intent)
        } else {
            onFailedStartPlay()
        }
    }

    internal fun CoroutineScope.showSnackbar(scaffoldState: ScaffoldState, message: String, duration: SnackbarDuration = SnackbarDuration.Short) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so it is launched to
        // keep the caller from waiting.
        launch {
            scaffoldState.snackbarHostState.showSnackbar(message, duration = duration)
        }
    }

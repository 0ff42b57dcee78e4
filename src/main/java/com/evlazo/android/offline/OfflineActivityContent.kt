/*
 * Builds the offline screen's body as a composable function object from the activity's
 * offlineListViewModel. The view model's download streams are grouped under a Boolean key, and
 * each group is drawn as a sticky header followed by swipeable rows. A row swiped from end to
 * start goes through DismissStateHandler, which gets the shared deleteSeriesDialog and
 * deleteSeriesItem states. Those two states then drive the confirmation dialog at the top of the
 * surface, which uses a group count taken from downloadFilterService over downloadItems. While the
 * view model reports internet, a full-width button appears above the list.
 */
package com.evlazo.android.offline

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.DismissDirection
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ScaffoldState
import androidx.compose.material.Surface
import androidx.compose.material.SwipeToDismiss
import androidx.compose.material.rememberDismissState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evlazo.android.fokusonlibrary.model.Download
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable (PaddingValues) -> Unit type, so an instance can be passed wherever a
 * lambda of that type is expected; the constructor values are held and reused on every call of
 * invoke.
 */
internal class OfflineActivityContent (
    private val downloadFilterService: DownloadFilterService,
    private val downloadItems: List<Download>,
    private val activity: OfflineActivity,
    private val context: Context,
    private val scope: CoroutineScope,
    private val scaffoldState: ScaffoldState
) : @Composable
    (PaddingValues) -> Unit
{
    // ExperimentalFoundationApi is needed for stickyHeader, and ExperimentalMaterialApi for
    // SwipeToDismiss and rememberDismissState.
    @OptIn(ExperimentalFoundationApi::class, ExperimentalMaterialApi::class)
    @Composable
    override operator fun invoke(it: PaddingValues) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colors.background
        ) {
            // Remembered at surface level rather than per row, so the dialog state survives
            // recomposition and keeps its value regardless of which row changed it.
            val deleteSeriesDialog = remember { mutableStateOf(false) }
            // Starts as an empty Download() until a swipe stores a real item; its groupId is read
            // only while deleteSeriesDialog is true.
            val deleteSeriesItem = remember { mutableStateOf(Download()) }
            // Keeps the view model's state object rather than its value, so reading .value in the
            // column below makes the button appear or vanish as connectivity changes.
            var isInternetAvailable = remember { activity.offlineListViewModel.internetAvailable }
            // Delete ALL episodes from series dialog box, shown when a swipe to dismiss
            // requests it.
            if (deleteSeriesDialog.value) {
                // How Many records?
                val groupId: String = deleteSeriesItem.value.groupId

                // Counted from the constructor's downloadItems list, not from the live view model
                // streams, and handed to the confirm button.
                val deleteGroupCount: Int = downloadFilterService.getGroupCount(downloadItems, groupId)
                // Each dialog part gets the shared state holders, so the buttons can close the
                // dialog themselves; only the confirm button also gets the item and the count.
                AlertDialog(
                    // Dismiss this dialog box
                    onDismissRequest = {
                        HideDeleteDialog(deleteSeriesDialog)()
                    }, // End on cancel dialog
                    confirmButton = {
                        // Delete all episodes.
                        // Dismiss this dialog box
                        DeleteSeriesConfirmButton(deleteSeriesDialog, activity, deleteSeriesItem, deleteGroupCount)()
                    }, // End on confirm dialog button
                    dismissButton = {
                        // Dismiss this dialog box
                        DeleteSeriesCancelButton(deleteSeriesDialog, deleteSeriesItem, activity)()
                    }, // End on dismiss dialog button
                    title = { // Title
                        DeleteDialogTitle(activity)()
                    }, // End on title
                    text = { // Body
                        DeleteDialogText(activity)()
                    }, // End on text
                    backgroundColor = Color.White
                ) // End on alert dialog
            }
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The button runs ReturnToStartupClick with the activity and context when tapped.
                if(isInternetAvailable.value) {
                    Button(
                        onClick = {
                            ReturnToStartupClick(activity, context)()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 24.dp, end = 24.dp),
                        content = {
                            NetworkAvailableLabel(activity)(this)
                        }
                    )
                }
                // When the stream collection is empty, no list is composed at all and only the
                // optional button remains.
                if (activity.offlineListViewModel.mutableStateDownloadStreams.value.size > 0) {
                    // weight(1f) lets the list take the height left under the button inside the
                    // column.
                    LazyColumn(
                        modifier = Modifier
                            .weight(weight = 1f)
                    ) {
                        // Each entry yields one header plus its rows; for example, entries keyed
                        // true and false give two sticky headers, each pinned while its own rows
                        // scroll beneath it.
                        for (episodeStream in activity.offlineListViewModel.mutableStateDownloadStreams.value) {
                            val pinnedHeader: Boolean = episodeStream.key

                            stickyHeader {
                                OfflineStatusHeader(pinnedHeader, activity)(this)
                            }
                            // StreamSelector's result is forced non-null with !!, so a null key
                            // throws here; keys share one lazy list, so they must be unique across
                            // all groups.
                            items(items = episodeStream.value, key = { downloadStream -> StreamSelector(downloadStream)!! }) { downloadItem ->
                                val dismissState = rememberDismissState(
                                    confirmStateChange = {
                                        DismissStateHandler(downloadItem, deleteSeriesDialog, deleteSeriesItem, activity)(it)
                                    }
                                )
                                // Keyed on Unit, so OfflineEffectBlock runs once each time a row
                                // enters composition; a row scrolled out and back in runs it
                                // again.
                                LaunchedEffect(Unit) {
                                    OfflineEffectBlock()(this)
                                } // End on Launch effect.

                                // Download line item displays a dismissable line item per
                                // Row along with it's functionality.
                                SwipeToDismiss(
                                    state = dismissState,
                                    modifier = Modifier.padding(
                                        vertical = 4.dp
                                    ),
                                    directions = setOf(
                                        DismissDirection.EndToStart
                                    ),
                                    dismissThresholds = { direction -> DismissThreshold(direction) },
                                    background = {
                                        SwipeBackground(dismissState)()
                                    }, // End on dismiss background.
                                    dismissContent = {
                                        SwipeCard(dismissState, activity, downloadItem, context, scope, scaffoldState)()
                                    } // End on dismiss content
                                ) // End on swipe to dismiss list for item.
                            } // End on items
                        } // End on listed stream object
                    } // End on lazy column.
                }// End on > 0 item check
            }// End on top level column
        } // End on surface
    } // End on invoke
} // End on class

/*
 * Builds the app's root Compose UI around the hosting activity. The current navigation route
 * decides whether drawer gestures are on, whether picture-in-picture is set up and whether the
 * activity is told the player is active. State holders are created once here and passed to the
 * drawer, the scaffold and the dialog composables, which open a dialog by setting a value and
 * close it by clearing it. On first composition it asks for the notification permission on API 33
 * and later and starts an update check whose result opens the update dialog. History items either
 * go straight to the player or are first resolved through connectToVideoServer.
 */
package com.telriro.movindo

import android.Manifest
import android.app.PictureInPictureParams
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.telriro.anindo.BuildConfig
import com.telriro.movindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.movindo.core.util.UpdateChecker
import com.telriro.movindo.core.util.UpdateInfo
import com.telriro.movindo.ui.components.SupportDialog
import com.telriro.movindo.ui.navigation.Screen
import kotlinx.coroutines.launch

internal class MainActivityContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        val permissionContract = ActivityResultContracts.RequestPermission()
        val notificationPermissionLauncher = rememberLauncherForActivityResult(contract = permissionContract, onResult = { isGranted ->
        })
        // Keyed on Unit, so the request runs once when this content enters composition, not on
        // every recomposition. POST_NOTIFICATIONS is only a runtime permission from API 33
        // (TIRAMISU).
        LaunchedEffect(key1 = Unit) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        val navController = rememberNavController()
        val currentBackStack by navController.currentBackStackEntryAsState()
        // This is null while the back stack is empty, which makes isInPlayer false below.
        val currentRoute = currentBackStack?.destination?.route
        val isInPlayer = currentRoute?.startsWith("player/") == true
        // Reruns each time the player route is entered or left. On API 31 and later, auto-enter
        // PiP is on only while the player route is showing, so leaving the app from any other
        // screen does not open a PiP window.
        LaunchedEffect(key1 = isInPlayer) {
            activity.setPlayerActive(isInPlayer)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                activity.setPictureInPictureParams(
                    PictureInPictureParams.Builder()
                        .setAutoEnterEnabled(isInPlayer)
                        .build()
                )
            }
        }
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
        // A non-null value shows the update dialog further down, and dismissing that dialog sets
        // it back to null.
        val updateInfo = remember { mutableStateOf<UpdateInfo?>(null) }
        val drawerUpdateMessage = remember { mutableStateOf<String?>(null) }
        val drawerUpdateUrl = remember { mutableStateOf<String?>("https://server.example") }
        val drawerOtaMessage = remember { mutableStateOf<String?>(null) }
        val showAboutDialog = remember { mutableStateOf(false) }
        val showSupportDialog = remember { mutableStateOf(false) }
        LaunchedEffect(key1 = Unit) {
            // Runs in this effect's coroutine with the build's version name. A null result leaves
            // the dialog closed.
            updateInfo.value = UpdateChecker.checkForUpdate(BuildConfig.VERSION_NAME)
        }
        // Remembered against navController, context and scope, so the drawer and scaffold get the
        // same lambda across recompositions.
        val handleHistoryItemClick: (EpisodeProgressEntity) -> Unit = remember(navController, context, scope) {
            { episode: EpisodeProgressEntity ->
                // Non-web or already playable URLs open the player directly; other pages are resolved first
                val isReady = !episode.episodeUrl.startsWith("http://", ignoreCase = true) && !episode.episodeUrl.startsWith("https://", ignoreCase = true) || episode.episodeUrl.endsWith(".mp4", ignoreCase = true) || episode.episodeUrl.contains("/api/hls")
                if (isReady) {
                    navController.navigate(Screen.Player.createRoute(episode.episodeUrl, episode.episodeTitle, episode.dramaId, episode.dramaTitle, episode.dramaPosterUrl, episode.episodeUrl))
                } else {
                    Toast.makeText(context, "Menghubungkan ke server video...", Toast.LENGTH_SHORT).show()
                    // The lookup runs in the composition's scope, so it is cancelled if this
                    // content leaves composition before it finishes.
                    scope.launch {
                        connectToVideoServer(navController, episode, context)
                    }
                }
            }
        }
        val navigateTo = remember(navController) {
            { route: String ->
                navController.navigate(route) {
                    // Pops back to the graph's start destination while saving the popped screens'
                    // state, and restoreState brings back any state saved for the target.
                    // Switching between top-level screens therefore keeps one copy of each on the
                    // stack and returns to where the user left it. launchSingleTop stops a
                    // repeated tap from pushing a duplicate.
                    popUpTo(navController.graph.findStartDestination().id) {
                        saveState = true
                    }
                    launchSingleTop = true
                    restoreState = true
                }
            }
        }
        // Drawer swipes are turned off in the player, in PiP mode and on the Settings and
        // SupporterWall routes.
        val gesturesEnabled = !isInPlayer && !activity.isInPipMode && currentRoute != Screen.Settings.route && currentRoute != Screen.SupporterWall.route
        ModalNavigationDrawer(drawerContent = {
            DrawerContent(currentRoute, navController, scope, drawerState, drawerUpdateUrl, drawerUpdateMessage, drawerOtaMessage, showAboutDialog, showSupportDialog)()
        }, drawerState = drawerState, gesturesEnabled = gesturesEnabled, content = {
            MainScaffoldContent(isInPlayer, activity, currentRoute, navController, handleHistoryItemClick, scope, drawerState, navigateTo, showSupportDialog)
        })
        // Each dialog below is driven by its own holder, so more than one can be showing at the
        // same time when several holders are set.
        updateInfo.value?.let { info ->
            AlertDialog(onDismissRequest = { updateInfo.value = null }, confirmButton = {
                MainActivityUpdateConfirm(info, context, updateInfo)
            }, dismissButton = {
                MainActivityUpdateDismiss(updateInfo)
            }, icon = { MainActivityUpdateIcon() }, title = { MainActivityUpdateTitle() }, text = {
                MainActivityUpdateText(info)
            }, )
        }
        // Opened from the drawer. Its confirm action receives the message together with both the
        // message holder and the URL holder.
        drawerUpdateMessage.value?.let { message ->
            AlertDialog(onDismissRequest = { drawerUpdateMessage.value = null }, confirmButton = {
                MainActivityUpdateMessageConfirm(message, context, drawerUpdateMessage, drawerUpdateUrl)
            }, dismissButton = {
                MainActivityUpdateMessageDismiss(message, drawerUpdateMessage)
            }, icon = null, title = { MainActivityUpdateMessageTitle() }, text = {
                MainActivityUpdateMessageText(message)
            }, )
        }
        drawerOtaMessage.value?.let { msg ->
            AlertDialog(onDismissRequest = { drawerOtaMessage.value = null }, confirmButton = {
                MainActivityOtaMessageConfirm(drawerOtaMessage)
            }, title = { MainActivityOtaMessageTitle() }, text = {
                MainActivityOtaMessageText(msg)
            }, )
        }
        if (showAboutDialog.value) {
            AlertDialog(onDismissRequest = {
                showAboutDialog.value = false
            }, confirmButton = {
                AboutSiteButton(context, showAboutDialog)
            }, dismissButton = {
                AboutDismissButton(showAboutDialog)
            }, title = { MainActivityAboutTitle() }, text = { MainActivityAboutText() })
        }
        if (showSupportDialog.value) {
            // cachedGoal is read again on every recomposition while the dialog is open.
            val goal = MovindoApp.instance.supporterRepository.cachedGoal
            SupportDialog(goal = goal, onDismiss = {
                showSupportDialog.value = false
            }, onViewSupporters = {
                navController.navigate(Screen.SupporterWall.route) { launchSingleTop = true }
            })
        }
    }
}

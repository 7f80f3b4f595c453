/*
 * Builds the drawer sheet and wires each callback to navigation, closing the drawer, an update
 * check, a forced refresh of three provider domains, or flags that open the about and support
 * dialogs. Results travel back through the MutableState holders passed in, which the host
 * composable observes. Network-style work is launched on the IO dispatcher in the given scope, and
 * the manual refresh switches back to Main before it writes any message.
 */
package com.telriro.movindo

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.telriro.movindo.core.provider.DynamicDomainResolver
import com.telriro.movindo.ui.components.MovindoDrawerSheet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Content panel for the left navigation drawer.
 * Handles navigation, update checks, provider domain refresh, and dialogs.
 */
class DrawerContent(
    private val currentRoute: String?,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val drawerUpdateUrl: MutableState<String?>,
    private val drawerUpdateMessage: MutableState<String?>,
    private val drawerOtaMessage: MutableState<String?>,
    private val showAboutDialog: MutableState<Boolean>,
    private val showSupportDialog: MutableState<Boolean>
) {
    /**
     * As an operator, invoke lets callers render the drawer with DrawerContent(...)() as if it
     * were a composable function.
     */
    @Composable
    operator fun invoke() {
        // launchSingleTop keeps a tap on the current destination from pushing a second copy onto
        // the back stack.
        MovindoDrawerSheet(
            currentRoute = currentRoute,
            onDestinationClick = { route ->
                navController.navigate(route) { launchSingleTop = true }
            },
            onCloseDrawer = { scope.launch { drawerState.close() } },
            onOtaRefresh = {
                scope.launch(Dispatchers.IO) { checkUpdateForDrawer(drawerUpdateUrl, drawerUpdateMessage) }
            },
            onManualOtaRefresh = {
                scope.launch(Dispatchers.IO) {
                    // The three resolves run one after another, so if one throws, the later ones
                    // are skipped and only the error path runs.
                    try {
                        DynamicDomainResolver.resolve("idlix", true)
                        DynamicDomainResolver.resolve("lk21", true)
                        DynamicDomainResolver.resolve("rebahin", true)
                        withContext(Dispatchers.Main) {
                            showOtaSynced(drawerOtaMessage)
                        }
                    } catch (e: Exception) {
                        // The error is also reported on Main, so state writes stay on the UI
                        // thread in both outcomes.
                        withContext(Dispatchers.Main) {
                            showOtaError(e, drawerOtaMessage)
                        }
                    }
                }
            },
            onViewUpdateFile = { showAboutDialog.value = true },
            onOpenSupport = { showSupportDialog.value = true }
        )
    }
}

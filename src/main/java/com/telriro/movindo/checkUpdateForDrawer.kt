/*
 * Checks for an update and, on success or failure, writes the drawer message on the main thread
 * from either the result or the error.
 */
package com.telriro.movindo

import androidx.compose.runtime.MutableState
import com.telriro.movindo.core.util.UpdateChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkUpdateForDrawer(
    drawerUpdateUrl: MutableState<String?>,
    drawerUpdateMessage: MutableState<String?>
) {
    try {
        // The check runs in the caller's context, and only the state writes switch to Main.
        val updateInfo = UpdateChecker.check()
        withContext(Dispatchers.Main) {
            applyUpdateResult(
                updateInfo,
                drawerUpdateUrl,
                drawerUpdateMessage
            )
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showUpdateError(
                e,
                drawerUpdateMessage
            )
        }
    }
}

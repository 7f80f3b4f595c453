/*
 * Runs one update check and publishes the result to the state, on the main thread, only when a
 * newer release exists.
 */
package com.telriro.movindo

import androidx.compose.runtime.MutableState
import com.telriro.movindo.core.util.UpdateChecker
import com.telriro.movindo.core.util.UpdateInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkAutoUpdate(
    autoUpdateInfo: MutableState<UpdateInfo?>
) {
    try {
        val info = UpdateChecker.check()
        // Otherwise, and on any exception, the state keeps its previous value.
        if (info.hasUpdate) {
            withContext(Dispatchers.Main) {
                autoUpdateInfo.value = info
            }
        }
    } catch (e: Exception) {
        // A failed background check is silently ignored.
    }
}

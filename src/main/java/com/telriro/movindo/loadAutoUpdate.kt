/*
 * Moves the automatic update check onto the IO dispatcher, and the check itself switches back to
 * Main for the state write.
 */
package com.telriro.movindo

import androidx.compose.runtime.MutableState
import com.telriro.movindo.core.util.UpdateInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadAutoUpdate(
    autoUpdateInfo: MutableState<UpdateInfo?>,
) {
    withContext(Dispatchers.IO) {
        checkAutoUpdate(autoUpdateInfo)
    }
}

/*
 * Stores fetched update information in the Compose state that the UI observes.
 */
package com.telriro.movindo

import androidx.compose.runtime.MutableState
import com.telriro.movindo.core.util.UpdateInfo

internal fun applyAutoUpdateInfo(info: UpdateInfo, autoUpdateInfo: MutableState<UpdateInfo?>) { autoUpdateInfo.value = info }

/*
 * Writes an update check result into two drawer states: the download link, and a message chosen by
 * whether a newer release exists.
 */
package com.telriro.movindo

import androidx.compose.runtime.MutableState
import com.telriro.movindo.core.util.UpdateChecker
import com.telriro.movindo.core.util.UpdateInfo

internal suspend fun applyUpdateResult(
    updateInfo: UpdateInfo,
    drawerUpdateUrl: MutableState<String?>,
    drawerUpdateMessage: MutableState<String?>
) {
    // Set before the branch, so a result with no update also overwrites any earlier link.
    drawerUpdateUrl.value = updateInfo.downloadUrl
    if (updateInfo.hasUpdate) {
        drawerUpdateMessage.value =
            "Versi baru tersedia: ${updateInfo.latestTag}\n\n" +
                    "${updateInfo.releaseTitle}\n\n" +
                    "Ketuk Unduh untuk memasang pembaruan resmi."
    } else {
        drawerUpdateMessage.value =
            "movindo-app sudah versi terbaru (${UpdateChecker.CURRENT_VERSION_TAG})!"
    }
}

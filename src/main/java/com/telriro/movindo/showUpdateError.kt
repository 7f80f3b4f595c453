/*
 * Writes an update-check failure message, using fixed fallback text when the exception has no
 * localized message.
 */
package com.telriro.movindo

import androidx.compose.runtime.MutableState

internal suspend fun showUpdateError(
    e: Exception,
    drawerUpdateMessage: MutableState<String?>
) {
    drawerUpdateMessage.value =
        "Gagal memeriksa pembaruan: ${e.localizedMessage ?: "Cek koneksi internet"}"
}

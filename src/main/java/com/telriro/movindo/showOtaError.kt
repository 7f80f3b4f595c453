/*
 * Writes a sync failure message, with fixed fallback text when the exception lacks a localized
 * message.
 */
package com.telriro.movindo

import androidx.compose.runtime.MutableState

internal suspend fun showOtaError(
    e: Exception,
    drawerOtaMessage: MutableState<String?>
) {
    drawerOtaMessage.value =
        "Gagal menyinkronkan server: ${e.localizedMessage ?: "Koneksi bermasalah"}"
}

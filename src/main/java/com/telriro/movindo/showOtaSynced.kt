/*
 * Writes a fixed success message listing three servers into the drawer's sync message state.
 */
package com.telriro.movindo

import androidx.compose.runtime.MutableState

internal suspend fun showOtaSynced(drawerOtaMessage: MutableState<String?>) {
    drawerOtaMessage.value =
        "Routing Server Berhasil Disinkronkan!\n• Server Alpha: Terhubung\n• Server Beta: Terhubung\n• Server Gamma: Terhubung"
}

/*
 * Each function here fills one slot (button, icon, title or text) of an AlertDialog built in
 * MainActivityContent. Whether a dialog shows is held in MutableState values owned by that caller,
 * and every button in this file closes its dialog by setting the state it receives to null. The
 * two download buttons then open their URL with an ACTION_VIEW intent.
 */
package com.telriro.movindo

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriro.anindo.BuildConfig
import com.telriro.movindo.core.util.UpdateInfo

// Parts of the dialogs that MainActivityContent shows: the update found at start, the
// drawer's update-check message, the server sync result and the about dialog.

@Composable internal fun MainActivityUpdateConfirm(info: UpdateInfo, context: Context, updateInfo: MutableState<UpdateInfo?>) {
    // Closes the dialog before opening the download; a missing browser's exception is ignored.
    TextButton(onClick = { updateInfo.value = null; try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))) } catch (_: Exception) {} }, content = { Text("Unduh") })
}

/**
 * The caller renders the dialog only while updateInfo is non-null, so clearing it is all that
 * closing needs.
 */
@Composable internal fun MainActivityUpdateDismiss(updateInfo: MutableState<UpdateInfo?>) {
    TextButton(onClick = { updateInfo.value = null }, content = { Text("Nanti") })
}

/**
 * A null contentDescription means accessibility services skip the icon, and the title carries the
 * meaning.
 */
@Composable internal fun MainActivityUpdateIcon() {
    Icon(Icons.Default.SystemUpdate, contentDescription = null)
}

@Composable internal fun MainActivityUpdateTitle() {
    Text("Pembaruan Tersedia")
}

@Composable internal fun MainActivityUpdateText(info: UpdateInfo) {
    Text("Versi ${info.latestTag} sudah tersedia.\n\n${info.releaseTitle}")
}

@Composable internal fun MainActivityUpdateMessageConfirm(message: String, context: Context, drawerUpdateMessage: MutableState<String?>, drawerUpdateUrl: MutableState<String?>) {
    // Only a message announcing a new version offers the download from drawerUpdateUrl; any
    // other message is just closed.
    val hasUpdate = message.startsWith("Versi baru")
    // The message is cleared before the intent starts, so the dialog closes even if no app can
    // open the URL. The URL is read when clicked, not when composed.
    TextButton(onClick = {
        drawerUpdateMessage.value = null
        val url = drawerUpdateUrl.value
        if (hasUpdate && url != null) {
            // Uri.parse does not validate, so a malformed or unhandled URL fails in startActivity,
            // and the exception is dropped with no feedback.
            try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
        }
    }, content = { Text(if (hasUpdate) "Unduh" else "OK") })
}

/**
 * Closing clears only the message. drawerUpdateUrl keeps its value for the next check.
 */
@Composable internal fun MainActivityUpdateMessageDismiss(message: String, drawerUpdateMessage: MutableState<String?>) {
    TextButton(onClick = { drawerUpdateMessage.value = null }, content = { Text("Tutup") })
}

@Composable internal fun MainActivityUpdateMessageTitle() {
    Text("Pembaruan Aplikasi")
}

@Composable internal fun MainActivityUpdateMessageText(message: String) {
    Text(message)
}

/**
 * This dialog has only this button, and it just clears the message.
 */
@Composable internal fun MainActivityOtaMessageConfirm(drawerOtaMessage: MutableState<String?>) {
    TextButton(onClick = { drawerOtaMessage.value = null }, content = { Text("OK") })
}

@Composable internal fun MainActivityOtaMessageTitle() {
    Text("Sinkronisasi Server")
}

@Composable internal fun MainActivityOtaMessageText(msg: String) {
    Text(msg)
}

@Composable internal fun MainActivityAboutTitle() {
    Text("Tentang Movindo")
}

/**
 * BuildConfig.VERSION_NAME is fixed at build time, so this matches the installed build.
 */
@Composable internal fun MainActivityAboutText() {
    Text("Movindo versi ${BuildConfig.VERSION_NAME}\n\nAplikasi untuk menjelajah dan menonton film serta serial dari beberapa server, lengkap dengan koleksi, riwayat tontonan dan unduhan.")
}

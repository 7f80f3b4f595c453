/*
 * Renders a row that, when tapped, asks the view model to send a test notification and then shows
 * a short confirmation toast.
 */
package com.telriro.movindo.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.TestNotificationItem(
    viewModel: SettingsViewModel,
    context: Context
) {
    // The toast follows the call directly, so it does not confirm that the notification was
    // actually displayed.
    SettingsItem(
        icon = Icons.Default.PlayCircle,
        title = "Uji Coba Notifikasi (Test)",
        subtitle = "Kirim notifikasi simulasi ke bilah status untuk mencoba",
        onClick = {
            viewModel.sendTestNotification(context)
            Toast.makeText(context, "Notifikasi simulasi berhasil dikirim!", Toast.LENGTH_SHORT).show()
        }
    )
}

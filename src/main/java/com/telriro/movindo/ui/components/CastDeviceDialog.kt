/*
 * Shows an AlertDialog whose content follows CastManager's connection state. While disconnected,
 * it lists one button per device; picking one connects, sends the stream at the given position,
 * and closes. While connected, it shows the device name, and a second button disconnects. The
 * close button only dismisses and never changes the connection.
 */
package com.telriro.movindo.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telriro.movindo.core.cast.CastManager

/**
 * Lists the cast devices; picking one connects to it and sends the stream at currentPositionMs.
 * While connected it names the device and offers to disconnect instead.
 */
@Composable
fun CastDeviceDialog(
    title: String,
    streamUrl: String,
    posterUrl: String,
    currentPositionMs: Long,
    referer: String,
    onDismiss: () -> Unit
) {
    // collectAsState recomposes the dialog whenever the connection flips, so an open dialog
    // switches views without being reopened.
    val isConnected by CastManager.isConnected.collectAsState()
    val connectedDeviceName by CastManager.connectedDeviceName.collectAsState()

    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(if (isConnected) Icons.Default.CastConnected else Icons.Default.Cast, contentDescription = null) },
        title = { Text("Cast ke Perangkat") },
        text = {
            if (isConnected) {
                // Falls back to "perangkat" when no device name is known.
                Text("Terhubung ke ${connectedDeviceName ?: "perangkat"}")
            } else {
                Column {
                    // Each device value is both the button label and the connect argument. On a
                    // click, connect runs before loadMedia, and currentPositionMs is the value
                    // passed when the dialog was last composed.
                    CastManager.devices.forEach { device ->
                        TextButton(
                            onClick = {
                                CastManager.connect(device)
                                CastManager.loadMedia(title, streamUrl, posterUrl, currentPositionMs)
                                onDismiss()
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Icon(Icons.Default.Cast, contentDescription = null)
                            Spacer(Modifier.width(8.dp))
                            // weight(1f) gives the name the row width left after the icon and the
                            // 8dp spacer.
                            Text(device, modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // Closing leaves any cast session running.
                Text("Tutup")
            }
        },
        dismissButton = if (isConnected) {
            {
                // The dialog stays open after this click; it returns to the device list once
                // CastManager reports isConnected as false.
                TextButton(onClick = { CastManager.disconnect() }) {
                    Text("Putuskan")
                }
            }
        } else {
            // With null, no dismiss button is shown while disconnected.
            null
        }
    )
}

/*
 * Button that closes the about dialog by setting the shared flag showAboutDialog to false.
 */
package com.telriro.movindo

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable internal fun AboutDismissButton(showAboutDialog: MutableState<Boolean>) {
    TextButton(onClick = remember { { showAboutDialog.value = false } }, content = { Text("Tutup") })
}

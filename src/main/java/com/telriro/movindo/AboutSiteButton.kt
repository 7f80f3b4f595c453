/*
 * Button in the about dialog that closes the dialog and then asks the system to open the official
 * site in another app. If no app can handle the link, the exception is swallowed and only the
 * dialog closes.
 */
package com.telriro.movindo

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable internal fun AboutSiteButton(context: Context, showAboutDialog: MutableState<Boolean>) {
    val onClick = remember(context) { { showAboutDialog.value = false; try { context.startActivity(Intent("android.intent.action.VIEW", Uri.parse("https://studio.example"))) } catch (_: Exception) {} } }
    TextButton(onClick = onClick, content = { Text("Situs Resmi") })
}

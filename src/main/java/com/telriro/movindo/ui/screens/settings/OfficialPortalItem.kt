/*
 * Renders a tappable settings row that, on click, asks Android to open the fixed portal web
 * address with an ACTION_VIEW intent. The click lambda is remembered per context, so
 * recompositions reuse it until a different context is passed in.
 */
package com.telriro.movindo.ui.screens.settings

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * "Portal Resmi & Lisensi" info card — opens the official portal website on click.
 *
 * Stateless — launches intent via [context].
 */
internal class OfficialPortalItem(
    private val context: Context,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsItem(
            icon = Icons.Default.Info,
            title = "Portal Resmi & Lisensi",
            subtitle = "portal-app.example (CC BY-NC-SA 4.0)",
            onClick =
                remember(context) {
                    {
                        // Any exception thrown while building or starting the intent, for example
                        // when no installed app can handle the link, is caught and dropped, so the
                        // tap simply does nothing.
                        try {
                            val intent =
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://portal-app.example"),
                                )
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            // Launch failures are ignored
                        }
                    }
                },
        )
    }
}

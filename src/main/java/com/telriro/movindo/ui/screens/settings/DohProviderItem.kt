/*
 * Renders the DNS-over-HTTPS settings row. It maps the stored provider key to a readable subtitle,
 * and a tap sets a flag that the caller's dialog watches.
 */
package com.telriro.movindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.DohProviderItem(
    dohProviderState: State<String>,
    showDohDialogState: MutableState<Boolean>
) {
    val dohProvider = dohProviderState.value
    val dohProviderName =
        when (dohProvider) {
            "system" -> "DNS Sistem (Tanpa DoH)"
            "cloudflare" -> "Cloudflare (1.1.1.1) - Cepat & Aman"
            "google" -> "Google (8.8.8.8)"
            // Unknown providers are shown by their raw key
            else -> dohProviderState.value
        }
    // The row only sets the dialog flag. Choosing and saving a provider happen wherever that flag
    // is observed, not in this function.
    SettingsItem(
        icon = Icons.Default.Dns,
        title = "DNS-over-HTTPS (Anti-Blokir)",
        subtitle = dohProviderName,
        onClick = {
            showDohDialogState.value = true
        }
    )
}

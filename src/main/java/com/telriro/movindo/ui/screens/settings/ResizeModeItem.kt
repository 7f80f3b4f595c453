/*
 * Renders the default aspect-ratio row. It turns the stored resize-mode number into a label and
 * sets the resize dialog flag on tap.
 */
package com.telriro.movindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.ResizeModeItem(
    defaultResizeModeState: State<Int>,
    showResizeDialogState: MutableState<Boolean>
) {
    val resizeMode = defaultResizeModeState.value
    // Only 0, 1 and 2 have their own labels. Any other value, such as -1 or 3, falls back to the
    // plain Fit label.
    val resizeName =
        when (resizeMode) {
            0 -> "Fit (Proporsional)"
            1 -> "Zoom (Penuh Layar)"
            2 -> "Stretch (Rentangkan)"
            else -> "Fit"
        }
    SettingsItem(
        icon = Icons.Default.AspectRatio,
        title = "Rasio Aspek Bawaan",
        subtitle = resizeName,
        onClick = {
            showResizeDialogState.value = true
        }
    )
}

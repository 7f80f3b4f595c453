/*
 * Shows a small progress spinner only while the given OTA-checking flag is true. Reading the state
 * during composition makes the spinner appear and disappear as the flag flips.
 */
package com.telriro.movindo.ui.screens.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun CheckingOtaIndicator(
    isCheckingOtaState: State<Boolean>
) {
    if (isCheckingOtaState.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            strokeWidth = 2.dp
        )
    }
}

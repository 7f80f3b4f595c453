/*
 * Builds the main play button's label in a row: a play icon, a 6 dp gap, then bold text chosen by
 * whether the content is a series.
 */
package com.telriro.movindo.ui.screens.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.PlayButtonContent(isSeriesContent: Boolean) {
    Icon(Icons.Default.PlayArrow, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    // isSeriesContent true picks the first string, false the second; nothing else changes.
    Text(
        text = if (isSeriesContent) "Mulai Nonton" else "Putar Film",
        fontWeight = FontWeight.Bold
    )
}

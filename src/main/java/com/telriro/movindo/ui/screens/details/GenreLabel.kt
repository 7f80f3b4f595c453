/*
 * Shows one genre string as a small text label with fixed padding, drawn by invoking the instance
 * like a composable function.
 */
package com.telriro.movindo.ui.screens.details

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class GenreLabel(private val genre: String) {
	@Composable
	operator fun invoke() {
		// The explicit 10 sp font size overrides the one in the labelSmall style, while the rest
		// of that style still applies.
		Text(text = genre, style = MaterialTheme.typography.labelSmall, fontSize = 10.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
	}
}

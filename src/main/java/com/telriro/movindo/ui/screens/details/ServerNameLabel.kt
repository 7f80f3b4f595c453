/*
 * Shows a movie's server name as a small label coloured by the theme; the movie is fixed when the
 * label is built, and the text is drawn each time the instance is invoked inside a composition.
 */
package com.telriro.movindo.ui.screens.details

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telriro.movindo.core.model.Movie

class ServerNameLabel(private val activeMovie: Movie) {
	@Composable
	operator fun invoke() {
		Text(
			text = activeMovie.safeServerName,
			style = MaterialTheme.typography.labelSmall,
			color = MaterialTheme.colorScheme.onSecondaryContainer,
			modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
		)
	}
}

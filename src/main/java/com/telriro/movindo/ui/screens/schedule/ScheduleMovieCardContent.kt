/*
 * Lays out one box office entry as a row: a small poster, a text column, and a bookmark icon when
 * the movie is saved. The column holds the title, an optional year and rating line, and the
 * provider's server label. It only draws; clicks and the saved flag come from whatever wraps it.
 */
package com.telriro.movindo.ui.screens.schedule

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telriro.movindo.core.model.BoxOfficeMovie
import com.telriro.movindo.core.model.Movie
import com.telriro.movindo.ui.screens.PosterBox

@Composable
fun ScheduleMovieCardContent(
    movie: BoxOfficeMovie,
    isSaved: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A width of 56 dp at a 2:3 ratio gives a poster 84 dp tall.
        PosterBox(movie.title, Modifier.width(56.dp).aspectRatio(2f / 3f))
        // weight(1f) gives the text column all the width that the poster and the optional bookmark
        // icon leave over.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(
                text = movie.title,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Null parts are dropped before joining. Year Y and rating R give "Y • ★ R", a rating
            // alone gives "★ R", and neither gives an empty string.
            val meta = listOfNotNull(movie.year, movie.rating?.let { "★ $it" }).joinToString(" • ")
            // When neither value is present, the meta line is left out entirely instead of drawing
            // an empty Text.
            if (meta.isNotBlank()) {
                Text(
                    text = meta,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Labelled the same way as Movie, so a provider shows the same server name everywhere.
            Text(
                text = Movie(movie.title, movie.url, provider = movie.provider).safeServerName,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        if (isSaved) {
            Icon(
                imageVector = Icons.Default.Bookmark,
                contentDescription = "Tersimpan",
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

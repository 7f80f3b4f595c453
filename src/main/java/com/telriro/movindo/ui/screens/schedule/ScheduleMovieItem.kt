/*
 * Draws one movie as a full-width clickable card in a lazy list. It looks the movie up by index
 * and marks it saved when its url is in the shared bookmark set. Clicks go to a remembered
 * ScheduleDramaClick bound to the callback and the movie, and the card body is drawn by
 * ScheduleMovieCardContent.
 */
package com.telriro.movindo.ui.screens.schedule

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.RoundedCornerShape

import com.telriro.movindo.core.model.BoxOfficeMovie

class ScheduleMovieItem(
    private val items: List<BoxOfficeMovie>,
    private val onDramaClick: (String, String, String) -> Unit,
    private val bookmarkedUrls: State<Set<String>>,
) {
    @Composable
    fun Item(
        scope: LazyItemScope,
        index: Int,
    ) {
        val movie = items[index]
        // The bookmark set is read during composition, so adding or removing a url recomposes this
        // card; a url that is not in the set shows as not saved.
        val isBookmarked = bookmarkedUrls.value.contains(movie.url)
        // Keyed on the movie as well as the callback, so a different movie at this index gets a
        // new handler rather than one still bound to the old movie.
        val onCardClick =
            remember(onDramaClick, movie) {
                ScheduleDramaClick(
                    onDramaClick = onDramaClick,
                    movie = movie,
                )
            }
        Card(
            modifier = Modifier.fillMaxWidth(),
            onClick = onCardClick,
            shape = RoundedCornerShape(14.dp),
            colors =
                CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.60f),
                ),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        ) {
            ScheduleMovieCardContent(
                movie = movie,
                isSaved = isBookmarked,
            )
        }
    }
}

/*
 * Lays out the sections of a movie's details screen and sends their clicks to DetailsViewModel,
 * either directly or through click objects and suspend helpers. The caller owns the screen-wide
 * isResolving flag and passes it in with a setter. PlayActions and EpisodeItem wrap that pair in a
 * ResolvingState on each composition, so the pieces they launch can raise and clear the flag
 * through a MutableState. While the flag is up, the play and cast buttons are disabled. The
 * download buttons never read or write the flag.
 */
package com.telriro.movindo.ui.screens.details

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telriro.movindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.movindo.core.model.Episode
import com.telriro.movindo.core.model.Movie
import com.telriro.movindo.ui.screens.PosterBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hands the screen's isResolving flag and its setter to the click pieces, which take a
 * MutableState. A write is kept here too, so a second tap before recomposition sees it.
 */
private class ResolvingState(
    private var current: Boolean,
    private val onChange: (Boolean) -> Unit
) : MutableState<Boolean> {
    override var value: Boolean
        get() = current
        set(newValue) {
            // The local copy is stored before onChange runs, so a read during or right after the
            // callback already sees the new value.
            current = newValue
            onChange(newValue)
        }

    override fun component1(): Boolean = value

    /**
     * The setter from destructuring assigns through value, so it also reaches onChange.
     */
    override fun component2(): (Boolean) -> Unit = { value = it }
}

/**
 * The title is cut to one line with an ellipsis. The bookmark action passes the whole movie to
 * toggleBookmark, while the icon shows isBookmarked. The icon therefore changes only when the
 * caller recomposes with a new isBookmarked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DetailsTopBar(
    movie: Movie,
    onBackClick: () -> Unit,
    viewModel: DetailsViewModel,
    isBookmarked: Boolean
) {
    TopAppBar(
        title = { Text(movie.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            IconButton(onClick = onBackClick) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali")
            }
        },
        actions = {
            IconButton(
                onClick = { viewModel.toggleBookmark(movie) },
                modifier = Modifier.semantics { contentDescription = "Simpan" }
            ) {
                // rememberUpdatedState gives BookmarkButtonContent one State object whose value
                // follows the latest isBookmarked on each recomposition.
                Row { BookmarkButtonContent(rememberUpdatedState(isBookmarked)) }
            }
        }
    )
}

/**
 * posterUrl is not drawn: without an image loader the poster is PosterBox's lettered stand-in.
 */
@Composable
internal fun DetailsHeader(movie: Movie, posterUrl: String, isSeries: Boolean) {
    Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        // The poster is drawn at a fixed 110 by 160 dp, so the text column takes the rest of the
        // row.
        PosterBox(movie.title, Modifier.size(width = 110.dp, height = 160.dp))
        Spacer(Modifier.width(16.dp))
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(movie.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // Null entries are dropped before joining. For example, rating 8.1, year 2024 and a
            // series give "★ 8.1 • 2024 • Serial". With no rating and no year, only "Film" or
            // "Serial" is left.
            val info = listOfNotNull(
                movie.getCleanRating()?.let { "★ $it" },
                movie.year,
                if (isSeries) "Serial" else "Film"
            )
            Text(
                info.joinToString(" • "),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Surface(color = MaterialTheme.colorScheme.secondaryContainer, shape = RoundedCornerShape(4.dp)) {
                // ServerNameLabel(movie) returns a value that the trailing () invokes here, inside
                // the chip.
                ServerNameLabel(movie)()
            }
            // With no genres the whole chip row is skipped, so no empty row takes up spacing.
            if (movie.genres.isNotEmpty()) {
                // The genre row scrolls sideways, so a long list stays on one line instead of
                // wrapping.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    movie.genres.forEach { genre ->
                        Surface(color = MaterialTheme.colorScheme.surfaceVariant, shape = RoundedCornerShape(12.dp)) {
                            // GenreLabel(genre) is built per chip and invoked at once, the same
                            // way as the server label.
                            GenreLabel(genre)()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Play, cast and download all act on the first episode. Play and cast raise isResolving before
 * launching, since the pieces they run only clear it.
 */
@Composable
internal fun PlayActions(
    coroutineScope: CoroutineScope,
    viewModel: DetailsViewModel,
    episode: Episode,
    providerName: String,
    movie: Movie,
    state: DetailsUiState.Success,
    onPlayEpisode: (String, String, String, String) -> Unit,
    context: Context,
    isResolving: Boolean,
    onResolvingChange: (Boolean) -> Unit,
    isSeries: Boolean,
    isBookmarked: Boolean,
    onCastReady: (streamUrl: String, referer: String, castTitle: String) -> Unit
) {
    // A new ResolvingState is built on each recomposition, seeded from isResolving. Its local copy
    // only bridges the gap between a tap and the caller's next recomposition.
    val resolving = ResolvingState(isResolving, onResolvingChange)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The enabled check reads the isResolving parameter, not resolving. The button greys out
        // only once onResolvingChange has led the caller to recompose with true.
        Button(
            onClick = {
                resolving.value = true
                coroutineScope.launch {
                    playFirstEpisode(viewModel, episode, providerName, movie, state, onPlayEpisode, context, resolving)
                }
            },
            enabled = !isResolving,
            modifier = Modifier.fillMaxWidth()
        ) {
            PlayButtonContent(isSeries)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = {
                    resolving.value = true
                    coroutineScope.launch {
                        // These four states live only inside this coroutine and act as
                        // out-parameters. castFirstEpisode writes them, and they are read once it
                        // returns. They are never remembered and never drive recomposition.
                        val castStreamUrl = mutableStateOf("")
                        val castReferer = mutableStateOf("")
                        val castMovieTitle = mutableStateOf("")
                        val castReady = mutableStateOf(false)
                        castFirstEpisode(
                            viewModel, episode, providerName, movie, context, resolving,
                            castStreamUrl, castReferer, castMovieTitle, castReady
                        )
                        // onCastReady runs only if castFirstEpisode set castReady. Otherwise the
                        // three strings are dropped and nothing more happens here.
                        if (castReady.value) {
                            onCastReady(castStreamUrl.value, castReferer.value, castMovieTitle.value)
                        }
                    }
                },
                enabled = !isResolving,
                modifier = Modifier.weight(1f)
            ) {
                Icon(Icons.Default.Cast, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("Cast ke TV")
            }
            // This button has no enabled guard and never touches isResolving, so a download can
            // start while play or cast is still resolving.
            OutlinedButton(
                onClick = DownloadEpisodeClick(coroutineScope, context, viewModel, episode, providerName, movie),
                modifier = Modifier.weight(1f)
            ) {
                Icon(Icons.Default.Download, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("Unduh")
            }
        }
    }
}

@Composable
internal fun SynopsisSection(movie: Movie) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Sinopsis", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // A null synopsis shows the heading above empty text.
        Text(movie.synopsis.orEmpty(), style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
internal fun EpisodeListHeader(state: DetailsUiState.Success) {
    // The count is the size of state.episodes, so three episodes give "Daftar Episode (3)".
    Text(
        "Daftar Episode (${state.episodes.size})",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold
    )
}

/**
 * One episode row: a tap plays it, the icon downloads it, and saved progress shows as a bar.
 */
@Composable
internal fun EpisodeItem(
    episode: Episode,
    viewModel: DetailsViewModel,
    movie: Movie,
    onPlayEpisode: (String, String, String, String) -> Unit,
    providerName: String,
    state: DetailsUiState.Success,
    coroutineScope: CoroutineScope,
    context: Context,
    progressMap: Map<String, EpisodeProgressEntity>,
    isResolving: Boolean,
    onResolvingChange: (Boolean) -> Unit
) {
    // This is the same per-composition wrapper as in PlayActions, so a row tap and the play button
    // share one flag.
    val resolving = ResolvingState(isResolving, onResolvingChange)
    // indexOf compares with equals and returns the first match, or -1 when this episode is not in
    // state.episodes. PlayEpisodeClick receives that index.
    Card(
        onClick = PlayEpisodeClick(
            coroutineScope, resolving, viewModel, episode, providerName, movie, state,
            state.episodes.indexOf(episode), onPlayEpisode, context
        ),
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp, end = 4.dp)
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    episode.title,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // A bar appears only when progressMap holds an entry under this episode's url.
                // EpisodeProgressPercent turns the stored entity into the bar's progress.
                progressMap[episode.url]?.let { progress ->
                    Spacer(Modifier.height(6.dp))
                    LinearProgressIndicator(
                        progress = EpisodeProgressPercent(progress),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
            // This builds the same click as the action row's download button, but with this row's
            // episode.
            IconButton(onClick = DownloadEpisodeClick(coroutineScope, context, viewModel, episode, providerName, movie)) {
                Icon(Icons.Default.Download, contentDescription = "Unduh episode")
            }
        }
    }
}

@Composable
internal fun SupportSection(onSupportClick: () -> Unit) {
    // The title takes all width left by the button through weight(1f), which keeps the button at
    // the right end.
    Card(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(16.dp)
        ) {
            Text(
                "Dukung Movindo",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            Button(onClick = onSupportClick) {
                Text("Dukung")
            }
        }
    }
}

/*
 * Shows the detail page for one movie or series and plays, casts or bookmarks it through
 * DetailsViewModel. When the screen first appears, or when the URL, provider or id changes, it
 * builds a Movie from the navigation arguments and hands it to the view model. It then asks the
 * view model to load the episodes. Collected state flows pick what is drawn: a spinner, an error
 * message, or a lazy list with header, play actions, synopsis, episodes and support section. Child
 * composables report stream resolving and cast readiness through callbacks that set local state,
 * which drives an overlay spinner and the cast dialog.
 */
package com.telriro.movindo.ui.screens.details

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telriro.movindo.core.model.Movie
import com.telriro.movindo.ui.components.CastDeviceDialog

@Composable
fun DetailsScreen(
    dramaUrl: String,
    movieId: String = "",
    title: String = "Detail Film",
    posterUrl: String = "",
    providerName: String = "lk21",
    onBackClick: () -> Unit,
    onPlayEpisode: (streamUrl: String, episodeTitle: String, episodeUrl: String, referer: String) -> Unit,
    onSupportClick: () -> Unit = {},
    viewModel: DetailsViewModel = viewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    val isBookmarked by viewModel.isBookmarked.collectAsState()
    val progressMap by viewModel.progressMap.collectAsState()
    val fetchedMovie by viewModel.movieState.collectAsState()
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // PlayActions and every EpisodeItem share this flag through onResolvingChange, so while any of
    // them is resolving a stream, a full-screen spinner covers the content.
    var isResolving by remember { mutableStateOf(false) }

    // Cast-on-details screen
    var showCastDialog by remember { mutableStateOf(false) }
    // The cast URL, referer and title are filled in by onCastReady just before showCastDialog is
    // set to true.
    var castStreamUrl by remember { mutableStateOf("") }
    var castReferer by remember { mutableStateOf("") }
    var castMovieTitle by remember { mutableStateOf("") }

    // Recomputed only when one of these four keys changes. A blank movieId falls back to the
    // dramaUrl hash as a string, so the same URL always gives the same id.
    val initialMovie = remember(dramaUrl, movieId, title, posterUrl) {
        val finalId = if (movieId.isBlank()) dramaUrl.hashCode().toString() else movieId
        Movie(title, dramaUrl, posterUrl, providerName, id = finalId)
    }
    // Once the view model has fetched a movie, it replaces the argument-built one, so the header
    // and synopsis show the fetched data.
    val movie = fetchedMovie ?: initialMovie

    // setMovieInfo runs before loadEpisodes, so the view model knows the movie before episode
    // loading starts.
    LaunchedEffect(dramaUrl, providerName, movieId) {
        viewModel.setMovieInfo(initialMovie)
        viewModel.loadEpisodes(dramaUrl, providerName, initialMovie.computedId)
    }

    Scaffold(
        topBar = {
            DetailsTopBar(
                movie = movie,
                onBackClick = onBackClick,
                viewModel = viewModel,
                isBookmarked = isBookmarked
            )
        }
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // The local val gives a stable value that the sealed-type branches below can
            // smart-cast.
            when (val state = uiState) {
                is DetailsUiState.Loading -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                is DetailsUiState.Error -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(state.message, color = MaterialTheme.colorScheme.error)
                    }
                }
                is DetailsUiState.Success -> {
                    // Either signal marks a series: an item not flagged as a series but with 3
                    // episodes still counts as one.
                    val isSeries = movie.isSeries || state.episodes.size > 1
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        item {
                            DetailsHeader(movie = movie, posterUrl = posterUrl, isSeries = isSeries)
                        }

                        // Play actions always target the first episode and are hidden when the
                        // list is empty.
                        if (state.episodes.isNotEmpty()) {
                            val firstEpisode = state.episodes.first()
                            item {
                                // onCastReady stores the resolved URL, referer and title, then
                                // opens the dialog.
                                PlayActions(coroutineScope = coroutineScope, viewModel = viewModel, episode = firstEpisode, providerName = providerName, movie = movie, state = state, onPlayEpisode = onPlayEpisode, context = context, isResolving = isResolving, onResolvingChange = { isResolving = it }, isSeries = isSeries, isBookmarked = isBookmarked, onCastReady = { streamUrl, referer, castTitle -> castStreamUrl = streamUrl; castReferer = referer; castMovieTitle = castTitle; showCastDialog = true })
                            }
                        }

                        if (!movie.synopsis.isNullOrBlank()) {
                            item {
                                SynopsisSection(movie = movie)
                            }
                        }

                        // A single-episode item gets no episode list, so its only play control is
                        // PlayActions.
                        if (state.episodes.size > 1) {
                            item {
                                EpisodeListHeader(state = state)
                            }

                            // Each row receives the same progressMap and the shared resolving
                            // flag, so only one stream resolves at a time across rows and play
                            // actions.
                            itemsIndexed(state.episodes) { _, episode ->
                                EpisodeItem(episode = episode, viewModel = viewModel, movie = movie, onPlayEpisode = onPlayEpisode, providerName = providerName, state = state, coroutineScope = coroutineScope, context = context, progressMap = progressMap, isResolving = isResolving, onResolvingChange = { isResolving = it })
                            }
                        }

                        item {
                            SupportSection(onSupportClick = onSupportClick)
                        }
                    }
                }
            }

            // Overlay loading memuat link streaming
            if (isResolving) {
                // This overlay is declared after the content inside the same Box, so it draws on
                // top and covers the list while a link loads.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }

            // Dialog cast
            if (showCastDialog && castStreamUrl.isNotBlank()) {
                // A blank cast title falls back to the screen title, and casting always starts at
                // 0 ms. Dismissing only clears the flag and leaves the stored URL in place.
                CastDeviceDialog(
                    title = castMovieTitle.ifBlank { title },
                    streamUrl = castStreamUrl,
                    posterUrl = posterUrl,
                    currentPositionMs = 0L,
                    referer = castReferer,
                    onDismiss = { showCastDialog = false }
                )
            }
        }
    }
}

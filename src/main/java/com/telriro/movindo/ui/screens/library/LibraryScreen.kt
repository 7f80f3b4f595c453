/*
 * Shows the user's saved content in three tabs: bookmarks, watch history and downloads. Each tab
 * is backed by a repository Flow that is collected into a list starting empty. Only the selected
 * tab's list is drawn, and an empty list shows a message instead. Delete and clear-all launch
 * repository calls in the screen's coroutine scope, and the lists change only when the flows emit
 * again. Item taps go to the caller's callbacks with the ids, urls or paths they need.
 */
package com.telriro.movindo.ui.screens.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telriro.movindo.MovindoApp
import com.telriro.movindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.movindo.ui.screens.CenterMessage
import com.telriro.movindo.ui.screens.MenuTopBar
import com.telriro.movindo.ui.screens.MovieGrid
import com.telriro.movindo.ui.screens.PosterBox
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(
    initialTab: LibraryTab,
    onDramaClick: (dramaId: String, provider: String, detailUrl: String) -> Unit,
    onEpisodeClick: (episodeUrl: String, title: String) -> Unit,
    onHistoryClick: (EpisodeProgressEntity) -> Unit,
    onSupportClick: () -> Unit = {},
    onSupporterClick: () -> Unit = {},
    onMenuClick: () -> Unit,
    onSearchClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The repository is taken from the application singleton, not passed in, so every data source
    // here comes from MovindoApp.
    val repository = MovindoApp.getInstance().repository
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the chosen tab across configuration changes. initialTab is read only
    // the first time, so a later, different initialTab does not switch tabs.
    var selectedTab by rememberSaveable { mutableStateOf(initialTab) }
    // The repository builds a new Flow on every read, so each one is taken once per screen.
    val bookmarks by remember { repository.bookmarkedMovies }.collectAsState(initial = emptyList())
    val history by remember { repository.recentHistory }.collectAsState(initial = emptyList())
    // Because each collect starts from an empty list, every tab shows its empty message until its
    // flow first emits.
    val downloads by remember { repository.allDownloads }.collectAsState(initial = emptyList())

    Scaffold(
        modifier = modifier,
        topBar = {
            MenuTopBar(
                "Koleksi",
                onMenuClick,
                actions = {
                    IconButton(onClick = onSearchClick) {
                        Icon(Icons.Default.Search, contentDescription = "Cari")
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The tabs are built from LibraryTab.entries in order, so the selected tab's ordinal
            // is also its index in the row.
            TabRow(selectedTabIndex = selectedTab.ordinal) {
                LibraryTab.entries.forEach { tab ->
                    Tab(
                        selected = tab == selectedTab,
                        onClick = { selectedTab = tab },
                        text = {
                            Text(
                                when (tab) {
                                    LibraryTab.BOOKMARKS -> "Tersimpan"
                                    LibraryTab.HISTORY -> "Riwayat"
                                    LibraryTab.DOWNLOADS -> "Unduhan"
                                }
                            )
                        }
                    )
                }
            }
            // weight(1f) gives the list area all the height left over by the tab row and the
            // optional bottom row, which keeps that bottom row on screen.
            Box(Modifier.weight(1f)) {
                when (selectedTab) {
                    LibraryTab.BOOKMARKS ->
                        if (bookmarks.isEmpty()) {
                            CenterMessage("Belum ada film tersimpan")
                        } else {
                            // A bookmark opens details with the movie's computedId, provider and
                            // url.
                            MovieGrid(bookmarks) { movie -> onDramaClick(movie.computedId, movie.provider, movie.url) }
                        }

                    LibraryTab.HISTORY ->
                        if (history.isEmpty()) {
                            CenterMessage("Belum ada riwayat tontonan")
                        } else {
                            LazyColumn(contentPadding = PaddingValues(vertical = 8.dp)) {
                                // Clear-all is the first lazy item, so it scrolls away with the
                                // history instead of staying pinned.
                                item {
                                    TextButton(
                                        onClick = { scope.launch { repository.clearHistory() } },
                                        modifier = Modifier.padding(horizontal = 8.dp)
                                    ) { Text("Hapus Semua") }
                                }
                                // LazyColumn keys must be unique, so two history entries with the
                                // same streamUrl would fail here. The headline falls back to
                                // episodeTitle when dramaTitle is blank.
                                items(history, key = { it.streamUrl }) { entry ->
                                    ListItem(
                                        modifier = Modifier.clickable { onHistoryClick(entry) },
                                        leadingContent = {
                                            PosterBox(entry.dramaTitle, Modifier.width(48.dp).aspectRatio(2f / 3f))
                                        },
                                        headlineContent = {
                                            Text(
                                                entry.dramaTitle.ifBlank { entry.episodeTitle },
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis
                                            )
                                        },
                                        supportingContent = {
                                            Column {
                                                Text(entry.episodeTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                                LinearProgressIndicator(
                                                    progress = { entry.progressPercent },
                                                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
                                                )
                                            }
                                        },
                                        trailingContent = {
                                            IconButton(onClick = { scope.launch { repository.deleteHistory(entry.streamUrl) } }) {
                                                // deleteHistory is given the same streamUrl that
                                                // keys the row. The row goes away once the history
                                                // flow emits without that entry.
                                                Icon(Icons.Default.Delete, contentDescription = "Hapus riwayat")
                                            }
                                        }
                                    )
                                }
                            }
                        }

                    LibraryTab.DOWNLOADS ->
                        if (downloads.isEmpty()) {
                            CenterMessage("Belum ada unduhan")
                        } else {
                            LazyColumn(contentPadding = PaddingValues(vertical = 8.dp)) {
                                // Downloads are keyed by id, so two rows may share a title or file
                                // path.
                                items(downloads, key = { it.id }) { download ->
                                    // Only a finished file can be played.
                                    ListItem(
                                        modifier = Modifier.clickable(enabled = download.status == "done") {
                                            // The local filePath is what gets played. The title
                                            // falls back to the download's title when episodeTitle
                                            // is blank.
                                            onEpisodeClick(download.filePath, download.episodeTitle.ifBlank { download.title })
                                        },
                                        leadingContent = {
                                            PosterBox(download.title, Modifier.width(48.dp).aspectRatio(2f / 3f))
                                        },
                                        headlineContent = {
                                            Text(download.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        },
                                        supportingContent = {
                                            Column {
                                                if (download.episodeTitle.isNotBlank()) {
                                                    Text(download.episodeTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                                }
                                                // Status is matched as a plain string. "downloading"
                                                // shows a percent and a bar, and "done" shows the
                                                // play hint. Any other value, including an unknown
                                                // one, shows the failure line.
                                                when (download.status) {
                                                    "downloading" -> {
                                                        Text("Mengunduh ${download.progress}%")
                                                        // progress is stored in percent, so 45 becomes 0.45
                                                        // for the bar.
                                                        LinearProgressIndicator(
                                                            progress = { download.progress / 100f },
                                                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
                                                        )
                                                    }
                                                    "done" -> Text("Selesai • ketuk untuk memutar")
                                                    else -> Text("Gagal mengunduh", color = MaterialTheme.colorScheme.error)
                                                }
                                            }
                                        },
                                        trailingContent = {
                                            IconButton(onClick = { scope.launch { repository.deleteDownload(download.id, download.filePath) } }) {
                                                // deleteDownload receives both the row id and its
                                                // filePath.
                                                Icon(Icons.Default.Delete, contentDescription = "Hapus unduhan")
                                            }
                                        }
                                    )
                                }
                            }
                        }
                }
            }
            // The support links show only on the bookmarks tab, below the list area.
            if (selectedTab == LibraryTab.BOOKMARKS) {
                Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    TextButton(onClick = onSupportClick) { Text("Dukung Kami") }
                    TextButton(onClick = onSupporterClick) { Text("Papan Pendukung") }
                }
            }
        }
    }
}

/*
 * Shows the supporter wall: a fundraising goal card with a progress bar, then one row per
 * supporter. A LaunchedEffect keyed on `attempt` loads `SupporterData` from the app's supporter
 * repository. The result goes into `data` on success or `error` on failure, and the body renders
 * from those two state values. The retry button only increments `attempt`, which restarts the
 * effect. `error` is cleared at the start of each run, so the spinner shows again while a retry is
 * in flight.
 */
package com.telriro.movindo.ui.screens.supporter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telriro.movindo.MovindoApp
import com.telriro.movindo.core.model.SupporterData
import com.telriro.movindo.ui.screens.BackTopBar
import com.telriro.movindo.ui.screens.CenterLoading
import com.telriro.movindo.ui.screens.CenterMessage
import java.util.Locale

/**
 * Formats with the Indonesian locale's grouping separator, so 1500000 becomes "Rp 1.500.000".
 */
private fun rupiah(amount: Long): String = "Rp " + String.format(Locale.forLanguageTag("id-ID"), "%,d", amount)

@Composable
fun SupporterWallScreen(onBack: () -> Unit) {
    // Once a load succeeds, `data` keeps that value. A later failed load sets `error` but does not
    // clear `data`.
    var data by remember { mutableStateOf<SupporterData?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped by "Coba Lagi" to run the load again.
    var attempt by remember { mutableIntStateOf(0) }

    // Changing the key cancels any running load and launches a new one. Leaving composition also
    // cancels it.
    LaunchedEffect(attempt) {
        // Clearing the error first lets the `when` below fall through to the spinner while this
        // attempt runs, as long as no earlier load has succeeded.
        error = null
        try {
            data = MovindoApp.getInstance().supporterRepository.load()
        } catch (e: Exception) {
            // Falls back to a fixed text when the exception carries no message.
            error = e.localizedMessage ?: "Koneksi bermasalah"
        }
    }

    Scaffold(
        topBar = { BackTopBar("Papan Pendukung", onBack) }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Copies the delegated state into a local, so the `else` branch can smart-cast it to
            // non-null.
            val loaded = data
            // Order matters here: an error wins over loaded data, and the spinner only shows when
            // there is neither.
            when {
                error != null -> CenterMessage("Gagal memuat data pendukung: $error", onRetry = { attempt++ })
                loaded == null -> CenterLoading()
                else -> LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The goal card is always the first list item, even when there are no
                    // supporters.
                    item {
                        val goal = loaded.goal
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(16.dp)) {
                                Text(goal.title, style = MaterialTheme.typography.titleMedium)
                                Text(
                                    "${rupiah(goal.collectedAmount)} / ${rupiah(goal.targetAmount)}",
                                    style = MaterialTheme.typography.bodyMedium,
                                    modifier = Modifier.padding(vertical = 8.dp)
                                )
                                // Progress is collected over target, clamped to 0 to 1. For
                                // example, 750000 of 1000000 gives 0.75, and 1200000 of 1000000 is
                                // clamped to 1. A target of zero or less shows 0 instead of
                                // dividing by zero.
                                LinearProgressIndicator(
                                    progress = {
                                        if (goal.targetAmount > 0) {
                                            (goal.collectedAmount.toFloat() / goal.targetAmount).coerceIn(0f, 1f)
                                        } else 0f
                                    },
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                        }
                    }
                    // With an empty supporter list, this placeholder row follows the goal card.
                    if (loaded.supporters.isEmpty()) {
                        item { Text("Belum ada pendukung", modifier = Modifier.padding(8.dp)) }
                    }
                    // The supporting line is passed only for a non-blank message. A blank or
                    // whitespace-only message gives a single-line row with name and amount.
                    items(loaded.supporters) { supporter ->
                        ListItem(
                            headlineContent = { Text(supporter.name) },
                            supportingContent = if (supporter.message.isNotBlank()) {
                                { Text(supporter.message) }
                            } else null,
                            trailingContent = { Text(rupiah(supporter.amount)) }
                        )
                    }
                }
            }
        }
    }
}

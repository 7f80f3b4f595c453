/*
 * Fetches the latest movies from a provider picked from settings and tries the other registered
 * providers if that yields nothing. The result is published through uiState as Loading, then
 * Success or Error. The unsorted result is kept so that setSortOrder can reorder it without
 * fetching again. loadOngoing runs once on creation and can be called again to refresh; it runs on
 * the IO dispatcher.
 */
package com.telriro.movindo.ui.screens.ongoing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telriro.movindo.MovindoApp
import com.telriro.movindo.core.model.Movie
import com.telriro.movindo.core.model.MovieSortOrder
import com.telriro.movindo.core.provider.ProviderRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class OngoingViewModel : ViewModel() {
    private val _uiState = MutableStateFlow<OngoingUiState>(OngoingUiState.Loading)
    val uiState: StateFlow<OngoingUiState> = _uiState.asStateFlow()

    private val _sortOrder = MutableStateFlow(MovieSortOrder.DEFAULT)
    val sortOrder: StateFlow<MovieSortOrder> = _sortOrder.asStateFlow()

    /**
     * Unsorted result of the last successful load, so DEFAULT can restore the provider's own
     * order.
     */
    private var rawList: List<Movie> = emptyList()

    init {
        loadOngoing()
    }

    fun setSortOrder(order: MovieSortOrder) {
        _sortOrder.value = order
        // Before any successful load the list is empty, so only the order is stored; the next load
        // applies it.
        if (rawList.isNotEmpty()) {
            _uiState.value = OngoingUiState.Success(applySort(rawList, order))
        }
    }

    private fun applySort(list: List<Movie>, order: MovieSortOrder): List<Movie> {
        return when (order) {
            MovieSortOrder.DEFAULT -> list
            // Highest rating comes first; movies with equal ratings keep the provider's order
            // because the sort is stable.
            MovieSortOrder.RATING -> list.sortedByDescending { it.getNumericRating() }
            // Lowercasing makes the order ignore case, e.g. "alpha" comes before "Beta".
            MovieSortOrder.A_TO_Z -> list.sortedBy { it.title.lowercase() }
            MovieSortOrder.Z_TO_A -> list.sortedByDescending { it.title.lowercase() }
        }
    }

    fun loadOngoing() {
        viewModelScope.launch(Dispatchers.IO) {
            _uiState.value = OngoingUiState.Loading
            try {
                val settingsManager = MovindoApp.getInstance().settingsManager
                val currentSelected = settingsManager.defaultProvider.value

                // Tentukan provider aktif. Jika "all" -> pakai Idlix/lk21.
                val activeProvider = if (currentSelected != "all") {
                    // An id with no registered provider falls back to idlix, then lk21, then the
                    // first provider; first() throws on an empty registry, which the outer catch
                    // turns into Error.
                    ProviderRegistry.get(currentSelected) ?: ProviderRegistry.get("idlix") ?: ProviderRegistry.get("lk21") ?: ProviderRegistry.all().first()
                } else {
                    ProviderRegistry.get("idlix") ?: ProviderRegistry.get("lk21") ?: ProviderRegistry.all().first()
                }

                // A failing provider is treated like an empty result so that the fallback loop
                // runs.
                var list = try { activeProvider.getLatestMovies() } catch (_: Exception) { emptyList() }

                // Fallback: provider aktif gagal, coba provider lain
                if (list.isEmpty()) {
                    for (p in ProviderRegistry.all()) {
                        // Names are compared ignoring case so the provider already tried is
                        // skipped.
                        if (p.name.lowercase() == activeProvider.name.lowercase()) continue
                        try {
                            val fallback = p.getLatestMovies()
                            if (fallback.isNotEmpty()) {
                                list = fallback
                                break
                            }
                        } catch (_: Exception) {}
                    }
                }

                if (list.isEmpty()) {
                    _uiState.value = OngoingUiState.Error(
                        "Tidak ada film terbaru yang ditemukan. Periksa koneksi internet Anda."
                    )
                } else {
                    // Set only on success, so an Error leaves the previous list for setSortOrder
                    // to reorder.
                    rawList = list
                    _uiState.value = OngoingUiState.Success(applySort(list, _sortOrder.value))
                }
            } catch (e: Exception) {
                // Catches failures outside the per-provider tries, such as reading settings or an
                // empty registry.
                _uiState.value = OngoingUiState.Error(e.localizedMessage ?: "Gagal memuat film")
            }
        }
    }
}

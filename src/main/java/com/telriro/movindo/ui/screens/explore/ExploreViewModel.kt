/*
 * Holds the explore screen's query text, sort order and search state as flows the UI can observe.
 * Each query change cancels the pending search and, after a 500 ms wait on the IO dispatcher, asks
 * ProviderRegistry for matches. The unsorted matches are kept so a later sort change can re-sort
 * them without searching again. An empty result or a thrown exception ends in an Error state.
 */
package com.telriro.movindo.ui.screens.explore

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telriro.movindo.core.model.Movie
import com.telriro.movindo.core.model.MovieSortOrder
import com.telriro.movindo.core.provider.ProviderRegistry
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ExploreViewModel : ViewModel() {

    private val _uiState = MutableStateFlow<ExploreUiState>(ExploreUiState.Idle)
    val uiState: StateFlow<ExploreUiState> = _uiState.asStateFlow()

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val _sortOrder = MutableStateFlow(MovieSortOrder.DEFAULT)
    val sortOrder: StateFlow<MovieSortOrder> = _sortOrder.asStateFlow()

    /**
     * Unsorted results of the latest successful search. It is empty while idle, while loading, or
     * after an empty or failed search, which stops setSortOrder from bringing back stale results.
     */
    private var rawResults: List<Movie> = emptyList()
    private var searchJob: Job? = null

    /** Apply sort to currently displayed results */
    fun setSortOrder(order: MovieSortOrder) {
        _sortOrder.value = order
        // The new order is stored even when there is nothing to sort, so the next search's results
        // are sorted with it.
        if (rawResults.isNotEmpty()) {
            _uiState.value = ExploreUiState.Success(applySort(rawResults, order))
        }
    }

    private fun applySort(list: List<Movie>, order: MovieSortOrder): List<Movie> =
        when (order) {
            MovieSortOrder.DEFAULT  -> list
            MovieSortOrder.RATING   -> list.sortedByDescending { it.getNumericRating() }
            // Lowercasing makes case not matter: 'batman' comes before 'Zorro', though 'Z'
            // precedes 'b' in plain string order.
            MovieSortOrder.A_TO_Z   -> list.sortedBy { it.title.lowercase() }
            MovieSortOrder.Z_TO_A   -> list.sortedByDescending { it.title.lowercase() }
        }

    /**
     * Search lifecycle:
     *  Idle → user types → after a 500 ms debounce the state moves to Loading
     *  and the search request fires.
     *
     * A new query cancels the previous search; a blank query resets to Idle.
     */
    fun onQueryChange(newQuery: String) {
        _query.value = newQuery
        // Cancelled before the blank check so a search still waiting on its delay cannot later
        // replace Idle.
        searchJob?.cancel()
        if (newQuery.isBlank()) {
            _uiState.value = ExploreUiState.Idle
            rawResults = emptyList()
            return
        }
        searchJob = viewModelScope.launch(Dispatchers.IO) {
            // Debounce before searching
            delay(500)
            _uiState.value = ExploreUiState.Loading
            // Cleared so a sort change cannot bring back the previous query's results when this
            // one finds nothing or fails.
            rawResults = emptyList()
            try {
                val results = ProviderRegistry.searchAll(newQuery)
                if (results.isEmpty()) {
                    _uiState.value = ExploreUiState.Error("Tidak ada film yang ditemukan untuk '$newQuery'")
                } else {
                    rawResults = results
                    _uiState.value = ExploreUiState.Success(
                        applySort(results, _sortOrder.value)
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled search ends quietly instead of showing an error.
                throw e
            } catch (e: Exception) {
                _uiState.value = ExploreUiState.Error(
                    e.localizedMessage ?: "Terjadi kesalahan saat mencari film"
                )
            }
        }
    }
}

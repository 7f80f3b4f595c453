/*
 * Room access to the movies table. A bookmark is a flag on the movie's row, so setBookmark affects
 * only a movie already upserted.
 */
package com.telriro.movindo.core.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.telriro.movindo.core.data.local.entity.MovieEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MovieDao {
    /**
     * Same query as getBookmarkedMovieList, but as a Flow that emits again on table changes.
     */
    @Query("SELECT * FROM movies WHERE isBookmarked = 1 ORDER BY lastUpdated DESC")
    fun getBookmarkedMovies(): Flow<List<MovieEntity>>

    /**
     * Emits null while no row has this id.
     */
    @Query("SELECT * FROM movies WHERE id = :id")
    fun observeMovieById(id: String): Flow<MovieEntity?>

    @Query("SELECT * FROM movies WHERE id = :id")
    suspend fun getMovieById(id: String): MovieEntity?

    @Upsert
    suspend fun upsertMovie(movie: MovieEntity)

    @Query("UPDATE movies SET isBookmarked = :isBookmarked WHERE id = :id")
    suspend fun setBookmark(id: String, isBookmarked: Boolean)

    /**
     * A one-shot read for callers that do not observe.
     */
    @Query("SELECT * FROM movies WHERE isBookmarked = 1 ORDER BY lastUpdated DESC")
    suspend fun getBookmarkedMovieList(): List<MovieEntity>
}

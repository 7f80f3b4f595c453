/*
 * Room access to episode_progress, where each row is one stream's saved position and also its
 * history entry. Upserting on streamUrl replaces the earlier row for the same stream. Replaying
 * therefore keeps one entry and moves it up by lastWatchedAt.
 */
package com.telriro.movindo.core.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.telriro.movindo.core.data.local.entity.EpisodeProgressEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface EpisodeProgressDao {
    /**
     * Null when this stream was never saved.
     */
    @Query("SELECT * FROM episode_progress WHERE streamUrl = :streamUrl")
    suspend fun getProgress(streamUrl: String): EpisodeProgressEntity?

    @Upsert
    suspend fun upsertProgress(progress: EpisodeProgressEntity)

    /**
     * The Flow emits again after every change to the table.
     */
    @Query("SELECT * FROM episode_progress WHERE dramaId = :dramaId ORDER BY lastWatchedAt DESC")
    fun observeProgressForDrama(dramaId: String): Flow<List<EpisodeProgressEntity>>

    /**
     * Watch history, most recently watched first.
     */
    @Query("SELECT * FROM episode_progress ORDER BY lastWatchedAt DESC")
    fun observeRecentHistory(): Flow<List<EpisodeProgressEntity>>

    /**
     * Removes every row, both history and saved positions.
     */
    @Query("DELETE FROM episode_progress")
    suspend fun clearHistory()

    @Query("DELETE FROM episode_progress WHERE streamUrl = :streamUrl")
    suspend fun deleteProgress(streamUrl: String)

    /**
     * Removes rows saved without a stream URL.
     */
    @Query("DELETE FROM episode_progress WHERE TRIM(streamUrl) = ''")
    suspend fun cleanupCorruptedStreamHistory()
}

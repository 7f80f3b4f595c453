package com.telriro.movindo.core.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Saved playback position of one stream, keyed by its URL. It doubles as a watch-history row.
 */
@Entity(tableName = "episode_progress")
data class EpisodeProgressEntity(
    @PrimaryKey val streamUrl: String,
    val dramaId: String,
    val dramaTitle: String,
    val dramaPosterUrl: String,
    val streamTitle: String,
    val episodeNumber: String,
    val positionMs: Long,
    val durationMs: Long,
    val isCompleted: Boolean,
    val lastWatchedAt: Long
) {
    // Read-only aliases without backing fields, so Room stores no extra columns.
    val episodeUrl: String get() = streamUrl
    val episodeTitle: String get() = streamTitle
    val playbackPositionMs: Long get() = positionMs

    /**
     * Watched share in 0f..1f; 0f when the duration is unknown.
     */
    val progressPercent: Float
        get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
}

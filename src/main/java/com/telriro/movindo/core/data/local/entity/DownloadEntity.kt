package com.telriro.movindo.core.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One downloaded (or downloading) stream. status is "downloading", "done" or "failed";
 * progress runs from 0 to 100 and filePath is set once the file is complete.
 */
@Entity(tableName = "downloads")
data class DownloadEntity(
    @PrimaryKey val id: String,
    val contentId: String,
    val title: String,
    val posterUrl: String,
    val episodeTitle: String,
    val episodeUrl: String,
    val streamUrl: String,
    val referer: String,
    val filePath: String,
    val status: String,
    val progress: Int,
    val createdAt: Long
)

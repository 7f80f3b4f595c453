/*
 * DownloadManager uses these Room queries on the downloads table. One upsert creates the row,
 * narrow updates then change progress, or status with path, by id, and a delete removes it.
 */
package com.telriro.movindo.core.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.telriro.movindo.core.data.local.entity.DownloadEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadDao {
    /**
     * All downloads, newest first.
     */
    @Query("SELECT * FROM downloads ORDER BY createdAt DESC")
    fun observeAllDownloads(): Flow<List<DownloadEntity>>

    /**
     * Returns null for an unknown id. deleteDownload then treats the path as empty.
     */
    @Query("SELECT * FROM downloads WHERE id = :id")
    suspend fun getDownloadById(id: String): DownloadEntity?

    @Upsert
    suspend fun upsertDownload(download: DownloadEntity)

    /**
     * An id with no row updates nothing, and no error is raised.
     */
    @Query("UPDATE downloads SET progress = :progress WHERE id = :id")
    suspend fun updateProgress(id: String, progress: Int)

    /**
     * filePath is required, so a failure passes an empty string.
     */
    @Query("UPDATE downloads SET status = :status, filePath = :filePath WHERE id = :id")
    suspend fun updateStatus(id: String, status: String, filePath: String)

    @Query("DELETE FROM downloads WHERE id = :id")
    suspend fun deleteDownloadById(id: String)
}

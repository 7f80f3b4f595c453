package com.telriro.movindo.core.download

import android.content.Context
import com.telriro.movindo.core.data.local.AppDatabase
import com.telriro.movindo.core.data.local.entity.DownloadEntity
import com.telriro.movindo.core.network.NetworkClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Downloads streams into the app's private storage (filesDir/downloads) and records each one in
 * the downloads table. An HLS playlist is saved as the playlist file only; its segments are not
 * fetched.
 */
class DownloadManager(private val context: Context, private val database: AppDatabase) {
    private val downloadDao = database.downloadDao()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val running = ConcurrentHashMap<String, Job>()

    /**
     * Records a new download and starts it in the background. Returns the download id at once.
     */
    fun enqueueDownload(
        contentId: String,
        title: String,
        posterUrl: String,
        episodeTitle: String,
        episodeUrl: String,
        streamUrl: String,
        referer: String
    ): String {
        val id = UUID.randomUUID().toString()
        val job = scope.launch(start = CoroutineStart.LAZY) {
            val extension = if (streamUrl.contains(".m3u8", ignoreCase = true)) "m3u8" else "mp4"
            val dir = File(context.filesDir, "downloads")
            val file = File(dir, "$id.$extension")
            try {
                downloadDao.upsertDownload(
                    DownloadEntity(
                        id = id,
                        contentId = contentId,
                        title = title,
                        posterUrl = posterUrl,
                        episodeTitle = episodeTitle,
                        episodeUrl = episodeUrl,
                        streamUrl = streamUrl,
                        referer = referer,
                        filePath = "",
                        status = "downloading",
                        progress = 0,
                        createdAt = System.currentTimeMillis()
                    )
                )
                dir.mkdirs()
                val request = Request.Builder()
                    .url(streamUrl)
                    .apply { if (referer.isNotBlank()) header("Referer", referer) }
                    .build()
                NetworkClient.client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    val body = response.body ?: throw IOException("Empty response body")
                    // Without a Content-Length (-1) progress stays at 0 until the file is done.
                    val totalBytes = body.contentLength()
                    var readBytes = 0L
                    var lastProgress = 0
                    body.byteStream().use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                ensureActive()
                                val read = input.read(buffer)
                                if (read == -1) break
                                output.write(buffer, 0, read)
                                readBytes += read
                                if (totalBytes > 0) {
                                    val progress = (readBytes * 100 / totalBytes).toInt().coerceIn(0, 100)
                                    // Written only when the percentage changes, not per buffer.
                                    if (progress != lastProgress) {
                                        lastProgress = progress
                                        downloadDao.updateProgress(id, progress)
                                    }
                                }
                            }
                        }
                    }
                }
                downloadDao.updateProgress(id, 100)
                downloadDao.updateStatus(id, "done", file.absolutePath)
            } catch (e: Exception) {
                file.delete()
                // The database itself may be failing here; that must not crash the app.
                runCatching { downloadDao.updateStatus(id, "failed", "") }
            }
        }
        running[id] = job
        job.invokeOnCompletion { running.remove(id) }
        job.start()
        return id
    }

    /**
     * Deletes the file (the given path, or the stored one when blank) and the download row. A
     * download still running is cancelled; it removes its partial file itself.
     */
    suspend fun deleteDownload(id: String, filePath: String) {
        running[id]?.cancel()
        withContext(Dispatchers.IO) {
            val path = filePath.ifBlank { downloadDao.getDownloadById(id)?.filePath.orEmpty() }
            if (path.isNotBlank()) File(path).delete()
            downloadDao.deleteDownloadById(id)
        }
    }
}

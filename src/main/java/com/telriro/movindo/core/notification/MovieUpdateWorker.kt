/*
 * Runs a periodic check on the IO dispatcher. It reads one list of ongoing movies from a provider
 * and compares the titles with a JSON array of seen titles kept in private SharedPreferences.
 * Titles that are not in that array get a notification through the companion's sendNotification,
 * which the test notification also uses. The updated array is written back only after the loop, so
 * the next run compares against this run's result.
 */
package com.telriro.movindo.core.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.telriro.movindo.MainActivity
import com.telriro.movindo.MovindoApp
import com.telriro.movindo.R
import com.telriro.movindo.core.provider.ProviderRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Background worker that checks for newly-released movies:
 * 1. Fetches current ongoing movies from a provider
 * 2. Compares against previously-seen titles stored in SharedPreferences
 * 3. Fires a notification for each new title (at most 5 per run, none on the first run)
 *
 * Scheduled as periodic work by [MovieUpdateScheduler].
 */
class MovieUpdateWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    companion object {
        private const val PREFS_NAME = "movindo_movie_update_prefs"
        private const val KEY_SEEN_TITLES = "seen_movie_titles"

        /**
         * The id is both the PendingIntent request code and the notification id. A repeated id
         * replaces the earlier notification, and distinct ids keep separate notifications with
         * separate intents.
         */
        fun sendNotification(context: Context, id: Int, title: String, message: String) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist only from API 26. Creating a channel that already exists again is
            // harmless, so this runs on every call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    "movindo_movie_updates",
                    "Pembaruan Film",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply { description = "Notifikasi rilis film terbaru" }
                manager.createNotificationChannel(channel)
            }

            val intent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is needed because a non-activity context may start this intent.
                // CLEAR_TOP brings back an existing MainActivity instead of stacking another one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val pendingIntent = PendingIntent.getActivity(
                context,
                id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val notification = NotificationCompat.Builder(context, "movindo_movie_updates")
                .setSmallIcon(R.drawable.app_logo)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()

            manager.notify(id, notification)
        }

        fun sendTestNotification(context: Context) {
            // The fixed id makes repeated test sends replace one notification.
            sendNotification(
                context,
                999999,
                "🔔 Tes Notifikasi Movindo",
                "Notifikasi film baru aktif! Anda akan mendapatkan info rilis terbaru."
            )
        }
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val app = MovindoApp.getInstance()
            // When the setting is off, the seen list is left untouched. Titles that appear while
            // it is off count as new on the next enabled run, up to the per-run cap.
            if (!app.settingsManager.notifyNewDrama.value) {
                return@withContext Result.success()
            }

            // Fetch current ongoing list: idlix first, then lk21, then the first registered provider.
            // A failing provider moves on to the next one.
            val movies = try {
                (runCatching { ProviderRegistry.get("idlix")?.getOngoing() }.getOrNull()?.takeIf { it.isNotEmpty() })
                    ?: (runCatching { ProviderRegistry.get("lk21")?.getOngoing() }.getOrNull()?.takeIf { it.isNotEmpty() })
                    ?: ProviderRegistry.all().firstOrNull()?.getOngoing()
                    ?: emptyList()
            } catch (e: Exception) {
                // A failure of the last provider is treated as "nothing listed" and ends in
                // success, not retry.
                emptyList()
            }
            // An empty result ends the run without rewriting the stored titles.
            if (movies.isEmpty()) return@withContext Result.success()

            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val seenRaw = prefs.getString(KEY_SEEN_TITLES, null)
            val seenTitles = mutableSetOf<String>()
            if (seenRaw != null) {
                // If the stored JSON can't be parsed, the set stays empty, and the run is then
                // treated as a first run.
                try {
                    val arr = JSONArray(seenRaw)
                    for (i in 0 until arr.length()) seenTitles.add(arr.getString(i))
                } catch (_: Exception) {}
            }

            // On a first run every fetched title is recorded silently, so a fresh install does not
            // send one notification per listed movie.
            val isFirstRun = seenTitles.isEmpty()
            
            // Get database for cross-reference with user collection
            val collection = try {
                // If bookmarks can't be read, the only effect is that no title gets the starred
                // collection wording.
                app.database.movieDao().getBookmarkedMovieList()
            } catch(e: Exception) {
                emptyList()
            }
            val collectionTitles = collection.map { it.title.trim().lowercase() }.toSet()

            var newCount = 0
            for (movie in movies) {
                val normalizedTitle = movie.title.trim()
                // Bookmark matching ignores case, but the seen-set check below compares the
                // trimmed title exactly.
                val isAlreadyOwned = collectionTitles.contains(normalizedTitle.lowercase())
                
                if (!isFirstRun && !seenTitles.contains(normalizedTitle)) {
                    // Send notification if it's new
                    val contentTitle = if (isAlreadyOwned) {
                        "⭐ Film di Koleksi Tersedia: $normalizedTitle"
                    } else {
                        "Film Baru: $normalizedTitle"
                    }
                    // The title's hash is the id, so a title notified again replaces its own
                    // earlier notification.
                    sendNotification(context, normalizedTitle.hashCode(), contentTitle, "Telah rilis di Movindo!")
                    newCount++
                }
                // After the fifth notification the loop stops, so movies later in the list are not
                // marked seen. With 8 new titles, 5 are notified now and the other 3 on the next
                // run.
                seenTitles.add(normalizedTitle)
                if (newCount >= 5) break
            }

            // Persist updated set (keep last 200 titles to avoid unbounded growth)
            val trimmed = seenTitles.toList().takeLast(200)
            // The set keeps insertion order: stored titles come first, then newly added ones. With
            // 190 stored and 15 new titles, the 5 oldest stored titles are dropped and could be
            // notified again if they reappear.
            val arr = JSONArray(); trimmed.forEach { arr.put(it) }
            // apply() writes in the background, so the worker does not wait for the disk write.
            prefs.edit().putString(KEY_SEEN_TITLES, arr.toString()).apply()

            Result.success()
        } catch (e: Exception) {
            // Any exception not handled above, such as one from the app instance or the
            // preferences, makes WorkManager run the work again later.
            Result.retry()
        }
    }
}

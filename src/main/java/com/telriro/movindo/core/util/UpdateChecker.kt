package com.telriro.movindo.core.util

import com.telriro.anindo.BuildConfig
import com.telriro.movindo.MovindoApp
import com.telriro.movindo.core.network.NetworkClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Reads the latest release from the app's server and compares its tag with the running version.
 */
object UpdateChecker {
    const val CURRENT_VERSION_TAG = "v" + BuildConfig.VERSION_NAME

    /** Throws when the server cannot be reached or answers something unreadable. */
    suspend fun check(): UpdateInfo = fetchRelease(CURRENT_VERSION_TAG)

    /** Null unless a newer release exists; failures also give null. Runs off the main thread. */
    suspend fun checkForUpdate(currentVersion: String): UpdateInfo? = try {
        fetchRelease(currentVersion).takeIf { it.hasUpdate }
    } catch (e: Exception) {
        null
    }

    private suspend fun fetchRelease(currentVersion: String): UpdateInfo = withContext(Dispatchers.IO) {
        val server = MovindoApp.getInstance().settingsManager.serverUrl.value
        val release = JSONObject(NetworkClient.get("$server/api/release"))
        val tag = release.getString("tag_name")
        UpdateInfo(
            hasUpdate = isNewer(tag, currentVersion),
            latestTag = tag,
            releaseTitle = release.optString("name", tag),
            downloadUrl = release.optString("download_url")
        )
    }

    /** Compares dotted numbers part by part, ignoring a leading "v"; "v1.0.12" is newer than "1.0.11". */
    private fun isNewer(latest: String, current: String): Boolean {
        val a = latest.trimStart('v', 'V').split('.').map { it.toIntOrNull() ?: 0 }
        val b = current.trimStart('v', 'V').split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }
}

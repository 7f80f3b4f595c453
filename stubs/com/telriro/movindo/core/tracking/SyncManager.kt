// Stand-in for the tracking services (they need a signed-in account): each scrobble is only
// recorded as "title|episode|streamTitle".
package com.telriro.movindo.core.tracking

import java.util.concurrent.CopyOnWriteArrayList

object SyncManager {
    private val recorded = CopyOnWriteArrayList<String>()
    val scrobbles: List<String> get() = recorded.toList()

    suspend fun scrobbleEpisode(title: String, episode: String, streamTitle: String) {
        recorded.add("$title|$episode|$streamTitle")
    }
}

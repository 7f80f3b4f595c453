package com.telriro.movindo.core.data.repository

import com.telriro.movindo.core.data.local.SettingsManager
import com.telriro.movindo.core.model.SupportGoal
import com.telriro.movindo.core.model.Supporter
import com.telriro.movindo.core.model.SupporterData
import com.telriro.movindo.core.network.NetworkClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SupporterRepository(private val settings: SettingsManager) {

    /**
     * Goal from the last successful [load]; null until then.
     */
    @Volatile
    var cachedGoal: SupportGoal? = null

    /**
     * Fetches the supporter wall from the app's server. Network or parse failures are thrown to
     * the caller, and the cached goal then stays as it was.
     */
    suspend fun load(): SupporterData = withContext(Dispatchers.IO) {
        val body = NetworkClient.get("${settings.serverUrl.value}/api/supporters")
        val json = JSONObject(body)
        val goalJson = json.getJSONObject("goal")
        val goal = SupportGoal(
            title = goalJson.optString("title"),
            targetAmount = goalJson.optLong("target"),
            collectedAmount = goalJson.optLong("collected")
        )
        val supporters = json.optJSONArray("supporters")?.let { arr ->
            (0 until arr.length()).map { i ->
                val item = arr.getJSONObject(i)
                Supporter(
                    name = item.optString("name"),
                    amount = item.optLong("amount"),
                    message = item.optString("message")
                )
            }
        } ?: emptyList()
        cachedGoal = goal
        SupporterData(goal, supporters)
    }
}

package com.telriro.movindo.core.provider

import com.telriro.movindo.MovindoApp
import com.telriro.movindo.core.network.NetworkClient
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Domain aktif tiap provider diambil dari aturan domain di server aplikasi
 * ({serverUrl}/api/domains) dan disimpan di memori per serverUrl.
 */
object DynamicDomainResolver {

    private val cache = ConcurrentHashMap<String, Map<String, String>>()

    /**
     * A plain call returns the cached domain, else fetches, else falls back to the built-in
     * default. A forced call always fetches and throws on failure, keeping the old cache.
     */
    suspend fun resolve(providerName: String, force: Boolean = false): String = withContext(Dispatchers.IO) {
        val serverUrl = MovindoApp.getInstance().settingsManager.serverUrl.value
        val key = providerName.lowercase()
        if (!force) cache[serverUrl]?.get(key)?.let { return@withContext it }

        val domains = try {
            fetchDomains(serverUrl).also { cache[serverUrl] = it }
        } catch (e: Exception) {
            if (force) throw e
            null
        }
        domains?.get(key) ?: "https://$key.example"
    }

    private fun fetchDomains(serverUrl: String): Map<String, String> {
        val json = JSONObject(NetworkClient.get("$serverUrl/api/domains"))
        val result = HashMap<String, String>()
        for (name in json.keys()) {
            val url = json.optString(name).trim().trimEnd('/')
            if (url.isNotBlank()) result[name.lowercase()] = url
        }
        return result
    }
}

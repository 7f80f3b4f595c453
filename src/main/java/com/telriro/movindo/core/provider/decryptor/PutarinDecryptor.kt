/*
 * Fetches a putarin embed page and turns its data-payload into a stream address. Every failure
 * gives null instead of throwing: the fetch, a missing payload, bad Base64, or a decoded value
 * that is not an http address.
 */
package com.telriro.movindo.core.provider.decryptor

import android.util.Base64
import com.telriro.movindo.core.network.NetworkClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

/**
 * Halaman embed putarin menyimpan alamat stream di atribut data-payload:
 * Base64 dari URL yang dibalik urutan hurufnya.
 */
object PutarinDecryptor {

    suspend fun resolveEmbedUrl(embedUrl: String): String? = withContext(Dispatchers.IO) {
        // The embed URL doubles as its own referer.
        val html = try {
            NetworkClient.get(embedUrl, referer = embedUrl)
        } catch (e: Exception) {
            // Any fetch error, including a non-2xx status, ends the call with null.
            return@withContext null
        }
        val payload = Jsoup.parse(html, embedUrl).selectFirst("[data-payload]")?.attr("data-payload")
        if (payload.isNullOrBlank()) return@withContext null
        val decoded = try {
            // Surrounding whitespace is trimmed before decoding; invalid Base64 throws
            // IllegalArgumentException, which is caught below.
            String(Base64.decode(payload.trim(), Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            return@withContext null
        }
        // Reversed, then kept only if it starts with "http".
        decoded.reversed().trim().takeIf { it.startsWith("http") }
    }
}

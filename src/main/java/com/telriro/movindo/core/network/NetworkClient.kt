/*
 * Performs synchronous GET requests with a fixed desktop browser user agent and an optional
 * referer, over a client whose DNS follows the dohProvider setting. The client getter reads the
 * setting on each access and returns the cached client while the value is unchanged. Otherwise it
 * derives a new client from baseClient with the matching resolver. get() goes through the client
 * getter on every call, so a settings change takes effect on the next request.
 */
package com.telriro.movindo.core.network

import com.telriro.movindo.MovindoApp
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * Satu OkHttpClient untuk seluruh aplikasi. DNS mengikuti pengaturan dohProvider
 * ("system", "cloudflare", "google"); client dibangun ulang saat pengaturan berubah.
 */
object NetworkClient {
    /**
     * Sent as the User-Agent header of every get() request.
     */
    private const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"

    /**
     * Built once on first use, with 15 second connect, read and write timeouts and redirects
     * followed. It is the parent of each derived client and also carries the DoH queries made in
     * dnsFor.
     */
    private val baseClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    @Volatile
    private var cached: Pair<String, OkHttpClient>? = null

    val client: OkHttpClient
        get() {
            val doh = MovindoApp.getInstance().settingsManager.dohProvider.value
            // Reused only when the stored value equals the current one: "google" then "google"
            // reuses, while "google" then "system" rebuilds.
            cached?.takeIf { it.first == doh }?.let { return it.second }
            // Shares the pool and dispatcher of baseClient; only the DNS differs.
            val built = baseClient.newBuilder().dns(dnsFor(doh)).build()
            cached = doh to built
            return built
        }

    /**
     * Any value other than "cloudflare" or "google" falls back to the platform resolver. The
     * bootstrap addresses are IP literals, so the DoH host itself is reached without a lookup.
     */
    private fun dnsFor(doh: String): Dns = when (doh) {
        "cloudflare" -> DnsOverHttps.Builder().client(baseClient)
            .url("https://cloudflare-dns.com/dns-query".toHttpUrlOrNull()!!)
            .bootstrapDnsHosts(InetAddress.getByName("1.1.1.1"), InetAddress.getByName("1.0.0.1"))
            .build()
        "google" -> DnsOverHttps.Builder().client(baseClient)
            .url("https://dns.google/dns-query".toHttpUrlOrNull()!!)
            .bootstrapDnsHosts(InetAddress.getByName("8.8.8.8"), InetAddress.getByName("8.8.4.4"))
            .build()
        else -> Dns.SYSTEM
    }

    /** GET sinkron; melempar IOException bila gagal atau status bukan 2xx. */
    fun get(url: String, referer: String = ""): String {
        // A malformed URL fails before any network call, as the same IOException type that network
        // errors use.
        val httpUrl = url.toHttpUrlOrNull() ?: throw IOException("URL tidak valid: $url")
        val request = Request.Builder()
            .url(httpUrl)
            .header("User-Agent", USER_AGENT)
            .apply { if (referer.isNotBlank()) header("Referer", referer) }
            .build()
        // use closes the response on every path, including the non-2xx throw.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} dari $url")
            // The whole body is read into a string; a missing body gives "".
            return response.body?.string().orEmpty()
        }
    }
}

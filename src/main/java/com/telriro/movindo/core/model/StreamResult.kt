/*
 * A playable stream URL with the referer and headers to request it.
 */
package com.telriro.movindo.core.model

data class StreamResult(
    val url: String,
    val referer: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val isHls: Boolean = false  // true = HLS (.m3u8) stream
)

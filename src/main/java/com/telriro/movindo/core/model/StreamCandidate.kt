/*
 * One playable source whose stream is only fetched when resolve is called.
 */
package com.telriro.movindo.core.model

data class StreamCandidate(
    val server: String,
    val quality: String,
    val isHls: Boolean = false,
    val resolve: suspend () -> StreamResult?
)

package com.telriro.movindo.core.util

/**
 * One release as read from the app's server; downloadUrl is set even when hasUpdate is false.
 */
data class UpdateInfo(
    val hasUpdate: Boolean,
    val latestTag: String,
    val releaseTitle: String,
    val downloadUrl: String
)

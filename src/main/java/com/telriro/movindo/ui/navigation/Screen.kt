package com.telriro.movindo.ui.navigation

import java.util.Base64

/**
 * Navigation destinations. Route arguments are URL-safe Base64 without padding (UTF-8), so URLs
 * and titles pass through the route unchanged; read them back with [decodeParam].
 */
sealed class Screen(val route: String) {
    object Ongoing : Screen("ongoing")
    object Explore : Screen("explore")
    object Library : Screen("library")
    object History : Screen("history")
    object Settings : Screen("settings")
    object SupporterWall : Screen("supporter_wall")
    object Schedule : Screen("schedule")

    object Details : Screen("details/{dramaUrlB64}?dramaId={dramaId}&title={title}&poster={poster}&provider={provider}") {
        fun createRoute(
            detailUrl: String,
            dramaId: String = "",
            title: String = "",
            poster: String = "",
            provider: String = "idlix"
        ): String =
            "details/${encodeParam(detailUrl)}?dramaId=${encodeParam(dramaId)}&title=${encodeParam(title)}" +
                "&poster=${encodeParam(poster)}&provider=${encodeParam(provider)}"
    }

    object Player : Screen("player/{streamUrlB64}/{titleB64}?dramaId={dramaId}&dramaTitle={dramaTitle}&poster={poster}&epUrl={epUrl}&referer={referer}") {
        fun createRoute(
            streamUrl: String,
            title: String,
            dramaId: String = "",
            dramaTitle: String = "",
            poster: String = "",
            episodeUrl: String = "",
            referer: String = ""
        ): String =
            "player/${encodeParam(streamUrl)}/${encodeParam(title)}?dramaId=${encodeParam(dramaId)}" +
                "&dramaTitle=${encodeParam(dramaTitle)}&poster=${encodeParam(poster)}" +
                "&epUrl=${encodeParam(episodeUrl)}&referer=${encodeParam(referer)}"
    }

    companion object {
        /**
         * Decodes a route argument; a value that is not valid Base64 (such as the default "idlix")
         * is returned unchanged.
         */
        fun decodeParam(s: String): String =
            try {
                String(Base64.getUrlDecoder().decode(s), Charsets.UTF_8)
            } catch (_: IllegalArgumentException) {
                s
            }
    }
}

private fun encodeParam(value: String): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(Charsets.UTF_8))

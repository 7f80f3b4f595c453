/*
 * Exposes one episode's stored progress percent as a callback that reads the entity's value on
 * each call.
 */
package com.telriro.movindo.ui.screens.details

import com.telriro.movindo.core.data.local.entity.EpisodeProgressEntity

internal class EpisodeProgressPercent(private val progress: EpisodeProgressEntity) : () -> Float {
    override fun invoke(): Float {
        return progress.progressPercent
    }
}

package com.telriro.movindo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Composes content through a Composer received as a plain argument, as the route classes get it.
 * A composable lambda is compiled to a (Composer, Int) function; changed = 1 makes it run rather
 * than skip, as the runtime does when it invokes root content.
 */
internal fun composeWith(composer: Composer, content: @Composable () -> Unit) {
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, 1)
}

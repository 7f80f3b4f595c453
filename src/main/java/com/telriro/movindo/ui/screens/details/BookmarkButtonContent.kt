/*
 * Draws the bookmark icon in a row: a filled, primary-tinted glyph when the state is true, an
 * outlined, surface-tinted one when false.
 */
package com.telriro.movindo.ui.screens.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun RowScope.BookmarkButtonContent(isBookmarked: State<Boolean>) {
    // Reading isBookmarked.value here subscribes this composable to the state, so toggling it
    // redraws the icon.
    Icon(
        imageVector = if (isBookmarked.value) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
        contentDescription = null,
        tint = if (isBookmarked.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
    )
}

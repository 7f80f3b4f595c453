package com.telriro.movindo

import androidx.compose.material3.DrawerState

/**
 * Opens the navigation drawer.
 */
suspend fun openDrawer(drawerState: DrawerState) {
    // Suspends while the drawer animates open, so callers need a coroutine scope.
    drawerState.open()
}

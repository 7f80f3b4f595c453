/*
 * Closes the navigation drawer, suspending until its close animation completes.
 */
package com.telriro.movindo

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}

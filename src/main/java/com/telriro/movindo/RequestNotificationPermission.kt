/*
 * Asks for the notification permission through the given launcher, only on Android 13 and later;
 * on older versions it does nothing.
 */
package com.telriro.movindo

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher

internal fun requestNotificationPermission(permissionLauncher: ManagedActivityResultLauncher<String, Boolean>) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

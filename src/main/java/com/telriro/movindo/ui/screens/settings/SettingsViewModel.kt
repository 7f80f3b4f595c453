/*
 * Backs the settings screen. Most settings are read straight from the app's shared settings
 * manager as StateFlows and written through thin setters, so the view model keeps none of their
 * state itself. Two longer actions, a domain sync and an app update check, run in viewModelScope
 * with their network work on the IO dispatcher. Each raises its own busy flag while running and
 * finishes by placing a result text in message. That text stays until clearMessage is called, and
 * a later result replaces it.
 */
package com.telriro.movindo.ui.screens.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telriro.movindo.MovindoApp
import com.telriro.movindo.core.notification.MovieUpdateWorker
import com.telriro.movindo.core.provider.DynamicDomainResolver
import com.telriro.movindo.core.util.UpdateChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsViewModel : ViewModel() {
    /**
     * Taken from the application singleton, so these values are shared with every other user of
     * the manager.
     */
    private val settingsManager = MovindoApp.getInstance().settingsManager

    /**
     * These are the manager's own flow objects, so a change made anywhere through the manager
     * reaches this screen too.
     */
    val appTheme: StateFlow<String> = settingsManager.appTheme
    val defaultProvider: StateFlow<String> = settingsManager.defaultProvider
    val dohProvider: StateFlow<String> = settingsManager.dohProvider
    val defaultResizeMode: StateFlow<Int> = settingsManager.defaultResizeMode
    val defaultPlaybackSpeed: StateFlow<Float> = settingsManager.defaultPlaybackSpeed
    val seekIntervalSeconds: StateFlow<Int> = settingsManager.seekIntervalSeconds
    val isGestureControlsEnabled: StateFlow<Boolean> = settingsManager.isGestureControlsEnabled
    val isKeepScreenAwake: StateFlow<Boolean> = settingsManager.isKeepScreenAwake

    private val _isCheckingOta = MutableStateFlow(false)
    val isCheckingOta: StateFlow<Boolean> = _isCheckingOta.asStateFlow()

    private val _isCheckingUpdate = MutableStateFlow(false)
    val isCheckingUpdate: StateFlow<Boolean> = _isCheckingUpdate.asStateFlow()

    /** Result of the last sync or update check, shown until [clearMessage]. */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * The setters return whatever the manager's setter returns and update no local state. The
     * screen learns of a change only through the flows above.
     */
    fun setAppTheme(theme: String) = settingsManager.setAppTheme(theme)
    fun setDefaultProvider(provider: String) = settingsManager.setDefaultProvider(provider)
    fun setDohProvider(provider: String) = settingsManager.setDohProvider(provider)
    fun setDefaultResizeMode(mode: Int) = settingsManager.setDefaultResizeMode(mode)
    fun setDefaultPlaybackSpeed(speed: Float) = settingsManager.setDefaultPlaybackSpeed(speed)
    fun setSeekInterval(seconds: Int) = settingsManager.setSeekInterval(seconds)
    fun setGestureControls(enabled: Boolean) = settingsManager.setGestureControls(enabled)
    fun setKeepScreenAwake(enabled: Boolean) = settingsManager.setKeepScreenAwake(enabled)

    /**
     * Re-fetches the mirror domains of every server, as the drawer's manual sync does: the first
     * failure stops the run and is reported.
     */
    fun checkOtaRules() {
        viewModelScope.launch {
            _isCheckingOta.value = true
            // The try is an expression, so either its success text or the catch text becomes the
            // message in a single assignment.
            _message.value = try {
                withContext(Dispatchers.IO) {
                    // resolve runs for each of the three provider keys in turn, with the same true
                    // argument. The success text is produced only if all three calls return.
                    DynamicDomainResolver.resolve("idlix", true)
                    DynamicDomainResolver.resolve("lk21", true)
                    DynamicDomainResolver.resolve("rebahin", true)
                }
                "Routing Server Berhasil Disinkronkan!\n• Server Alpha: Terhubung\n• Server Beta: Terhubung\n• Server Gamma: Terhubung"
            } catch (e: Exception) {
                "Gagal menyinkronkan server: ${e.localizedMessage ?: "Koneksi bermasalah"}"
            }
            // Cleared after the message is set, on viewModelScope's main-thread dispatcher, so the
            // spinner and the result change together.
            _isCheckingOta.value = false
        }
    }

    fun checkForAppUpdates() {
        viewModelScope.launch {
            _isCheckingUpdate.value = true
            _message.value = try {
                val info = withContext(Dispatchers.IO) { UpdateChecker.check() }
                // hasUpdate picks between the new release details and a note carrying the app's
                // current version tag.
                if (info.hasUpdate) {
                    "Versi baru tersedia: ${info.latestTag}\n\n${info.releaseTitle}\n\nUnduh di: ${info.downloadUrl}"
                } else {
                    "Aplikasi sudah versi terbaru (${UpdateChecker.CURRENT_VERSION_TAG})"
                }
            } catch (e: Exception) {
                "Gagal memeriksa pembaruan: ${e.localizedMessage ?: "Koneksi bermasalah"}"
            }
            _isCheckingUpdate.value = false
        }
    }

    fun sendTestNotification(context: Context) {
        // Passes the caller's context straight on to the worker's test notification.
        MovieUpdateWorker.sendTestNotification(context)
    }

    fun clearMessage() {
        _message.value = null
    }
}

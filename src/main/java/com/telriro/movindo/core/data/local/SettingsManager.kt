/*
 * Each setting is read once from the movindo_settings preferences when the object is built, and a
 * MutableStateFlow is seeded with the stored value or a default. Readers observe the public
 * StateFlow, and writers go through the set methods. Flows created inline with no private mutable
 * field and no setter keep their startup value for the life of the object.
 */
package com.telriro.movindo.core.data.local

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App settings stored in SharedPreferences. Every value is exposed as a StateFlow, and each
 * setter writes the preference and the flow together.
 */
class SettingsManager(context: Context) {
    /**
     * Renaming this file or changing any KEY_ constant leaves old stored values unread, and they
     * fall back to their defaults.
     */
    private val prefs = context.getSharedPreferences("movindo_settings", Context.MODE_PRIVATE)

    /**
     * getString is typed nullable, so the elvis restores the default if it yields null.
     */
    private val _appTheme = MutableStateFlow(prefs.getString(KEY_APP_THEME, "system") ?: "system")
    val appTheme: StateFlow<String> = _appTheme.asStateFlow()

    /**
     * This is read once at construction, and nothing in this class can change it afterwards.
     */
    val dynamicColor: StateFlow<Boolean> =
        MutableStateFlow(prefs.getBoolean(KEY_DYNAMIC_COLOR, false)).asStateFlow()

    val isAutoPipEnabled: StateFlow<Boolean> =
        MutableStateFlow(prefs.getBoolean(KEY_AUTO_PIP, true)).asStateFlow()

    private val _defaultProvider = MutableStateFlow(prefs.getString(KEY_DEFAULT_PROVIDER, "idlix") ?: "idlix")
    val defaultProvider: StateFlow<String> = _defaultProvider.asStateFlow()

    /**
     * MovindoApp.onCreate reads this once to schedule or cancel the six-hourly new-release check.
     */
    val notifyNewDrama: StateFlow<Boolean> =
        MutableStateFlow(prefs.getBoolean(KEY_NOTIFY_NEW_DRAMA, true)).asStateFlow()

    private val _isKeepScreenAwake = MutableStateFlow(prefs.getBoolean(KEY_KEEP_SCREEN_AWAKE, true))
    val isKeepScreenAwake: StateFlow<Boolean> = _isKeepScreenAwake.asStateFlow()

    val isAutoPauseScreenOff: StateFlow<Boolean> =
        MutableStateFlow(prefs.getBoolean(KEY_AUTO_PAUSE_SCREEN_OFF, true)).asStateFlow()

    private val _isGestureControlsEnabled = MutableStateFlow(prefs.getBoolean(KEY_GESTURE_CONTROLS, true))
    val isGestureControlsEnabled: StateFlow<Boolean> = _isGestureControlsEnabled.asStateFlow()

    /**
     * 10 applies only when the key is absent. setSeekInterval stores whatever value it is given.
     */
    private val _seekIntervalSeconds = MutableStateFlow(prefs.getInt(KEY_SEEK_INTERVAL, 10))
    val seekIntervalSeconds: StateFlow<Int> = _seekIntervalSeconds.asStateFlow()

    // 0 fit, 1 zoom, 2 stretch
    private val _defaultResizeMode = MutableStateFlow(prefs.getInt(KEY_RESIZE_MODE, 0))
    val defaultResizeMode: StateFlow<Int> = _defaultResizeMode.asStateFlow()

    /**
     * 1.0f is normal speed.
     */
    private val _defaultPlaybackSpeed = MutableStateFlow(prefs.getFloat(KEY_PLAYBACK_SPEED, 1.0f))
    val defaultPlaybackSpeed: StateFlow<Float> = _defaultPlaybackSpeed.asStateFlow()

    val isAutoNextEpisode: StateFlow<Boolean> =
        MutableStateFlow(prefs.getBoolean(KEY_AUTO_NEXT_EPISODE, true)).asStateFlow()

    private val _dohProvider = MutableStateFlow(prefs.getString(KEY_DOH_PROVIDER, "system") ?: "system")
    val dohProvider: StateFlow<String> = _dohProvider.asStateFlow()

    /**
     * Base URL of the app's own server (release info, domain rules, supporters), no trailing slash.
     */
    private val _serverUrl = MutableStateFlow(prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL)
    /**
     * SupporterRepository reads serverUrl.value on each call and appends a path starting with a
     * slash, for example base plus /api/supporters.
     */
    val serverUrl: StateFlow<String> = _serverUrl.asStateFlow()

    /**
     * Every setter follows the same order. apply() queues the disk write, then the flow updates at
     * once, so collectors see the new value before it is on disk.
     */
    fun setAppTheme(theme: String) {
        prefs.edit().putString(KEY_APP_THEME, theme).apply()
        _appTheme.value = theme
    }

    fun setDefaultProvider(provider: String) {
        prefs.edit().putString(KEY_DEFAULT_PROVIDER, provider).apply()
        _defaultProvider.value = provider
    }

    fun setKeepScreenAwake(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_KEEP_SCREEN_AWAKE, enabled).apply()
        _isKeepScreenAwake.value = enabled
    }

    fun setGestureControls(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_GESTURE_CONTROLS, enabled).apply()
        _isGestureControlsEnabled.value = enabled
    }

    fun setSeekInterval(seconds: Int) {
        prefs.edit().putInt(KEY_SEEK_INTERVAL, seconds).apply()
        _seekIntervalSeconds.value = seconds
    }

    fun setDefaultResizeMode(mode: Int) {
        prefs.edit().putInt(KEY_RESIZE_MODE, mode).apply()
        _defaultResizeMode.value = mode
    }

    fun setDefaultPlaybackSpeed(speed: Float) {
        prefs.edit().putFloat(KEY_PLAYBACK_SPEED, speed).apply()
        _defaultPlaybackSpeed.value = speed
    }

    fun setDohProvider(provider: String) {
        prefs.edit().putString(KEY_DOH_PROVIDER, provider).apply()
        _dohProvider.value = provider
    }

    /**
     * The URL is stored exactly as given. The next request reads it from the flow and uses it
     * right away.
     */
    fun setServerUrl(url: String) {
        prefs.edit().putString(KEY_SERVER_URL, url).apply()
        _serverUrl.value = url
    }

    /**
     * These keys name the stored preferences. Each must stay unique and unchanged, or a value is
     * lost or shared between two settings.
     */
    private companion object {
        const val KEY_APP_THEME = "app_theme"
        const val KEY_DYNAMIC_COLOR = "dynamic_color"
        const val KEY_AUTO_PIP = "auto_pip"
        const val KEY_DEFAULT_PROVIDER = "default_provider"
        const val KEY_NOTIFY_NEW_DRAMA = "notify_new_drama"
        const val KEY_KEEP_SCREEN_AWAKE = "keep_screen_awake"
        const val KEY_AUTO_PAUSE_SCREEN_OFF = "auto_pause_screen_off"
        const val KEY_GESTURE_CONTROLS = "gesture_controls"
        const val KEY_SEEK_INTERVAL = "seek_interval_seconds"
        const val KEY_RESIZE_MODE = "default_resize_mode"
        const val KEY_PLAYBACK_SPEED = "default_playback_speed"
        const val KEY_AUTO_NEXT_EPISODE = "auto_next_episode"
        const val KEY_DOH_PROVIDER = "doh_provider"
        const val KEY_SERVER_URL = "server_url"
        const val DEFAULT_SERVER_URL = "https://server.example"
    }
}

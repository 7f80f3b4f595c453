// Stand-in for the cast device (a real cast session needs a receiver on the network): one fixed
// device; connecting and loading media are only recorded.
package com.telriro.movindo.core.cast

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

data class CastMedia(val title: String, val url: String, val posterUrl: String, val positionMs: Long)

object CastManager {
    val devices: List<String> = listOf("Smart TV Ruang Tamu")

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    private val _connectedDeviceName = MutableStateFlow<String?>(null)
    val connectedDeviceName: StateFlow<String?> = _connectedDeviceName.asStateFlow()

    private val _loadedMedia = MutableStateFlow<CastMedia?>(null)
    val loadedMedia: StateFlow<CastMedia?> = _loadedMedia.asStateFlow()

    fun connect(deviceName: String) {
        // The name is set first, so whoever reacts to isConnected already sees it.
        _connectedDeviceName.value = deviceName
        _isConnected.value = true
    }

    fun loadMedia(title: String, url: String, posterUrl: String, positionMs: Long) {
        _loadedMedia.value = CastMedia(title, url, posterUrl, positionMs)
    }

    fun disconnect() {
        _isConnected.value = false
        _connectedDeviceName.value = null
        _loadedMedia.value = null
    }
}

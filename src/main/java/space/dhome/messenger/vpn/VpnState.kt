/*
 * Holds the tunnel's connected, connecting and error flags as shared flows; each setter writes
 * them together so observers see one consistent state.
 */
package space.dhome.messenger.vpn

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Глобальное состояние VPN-туннеля.
 */
object VpnState {
    val connected = MutableStateFlow(false)
    /** true, пока поднимается туннель */
    val connecting = MutableStateFlow(false)
    /** последнее сообщение об ошибке, null если ошибки нет */
    val error = MutableStateFlow<String?>(null)

    fun setConnecting() {
        connecting.value = true
        // A new start clears the error left by the previous attempt.
        error.value = null
    }

    fun setConnected() {
        connected.value = true
        connecting.value = false
        error.value = null
    }

    /**
     * The error is left untouched, so a failure message stays visible after the tunnel stops.
     */
    fun setDisconnected() {
        connected.value = false
        connecting.value = false
    }

    fun fail(message: String) {
        error.value = message
        connected.value = false
        connecting.value = false
    }
}

package com.github.shadowsocks.bg

import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.database.ProfileManager

/**
 * Stand-in for the VPN core's service, a device-level tunnel that can't run here: it runs in-process, keeps
 * the state of the tunnel for the current profile and tells each connected ShadowsocksConnection of a change.
 */
object BaseService : IShadowsocksService {
    enum class State(val canStop: Boolean = false) { Idle, Connecting(true), Connected(true), Stopping, Stopped }

    var current = State.Idle
        private set
    override val state get() = current.ordinal
    internal var profileId = 0L
    internal var rxStart = 0L
    internal var txStart = 0L
    internal val connections = mutableSetOf<ShadowsocksConnection>()

    internal fun start() {
        val name = ProfileManager.getProfile(profileId)?.name
        // Reaches Connected at once and never fails, unlike the real service.
        change(State.Connecting, name)
        rxStart = android.net.TrafficStats.getTotalRxBytes()
        txStart = android.net.TrafficStats.getTotalTxBytes()
        change(State.Connected, name)
    }

    internal fun stop() {
        change(State.Stopping, null)
        change(State.Stopped, null)
    }

    private fun change(state: State, profileName: String?) {
        current = state
        connections.forEach { it.stateChanged(state, profileName) }
    }
}

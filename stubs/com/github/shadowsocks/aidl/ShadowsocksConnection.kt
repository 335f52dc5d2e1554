package com.github.shadowsocks.aidl

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import com.github.shadowsocks.bg.BaseService

/**
 * Stand-in for the VPN core's connection to its service: joins the callback to the in-process BaseService
 * stand-in, hands it each change of state through the given Handler and, while the service is connected and
 * bandwidthTimeout > 0, its traffic every bandwidthTimeout ms, read from android.net.TrafficStats' device totals.
 * In-process the service's binder can't die, so listenForDeath changes nothing.
 */
class ShadowsocksConnection(private val handler: Handler, listenForDeath: Boolean) {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats)
        fun trafficPersisted(profileId: Long)
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected()
        fun onBinderDied()
    }

    private var callback: Callback? = null
    private var lastRx = 0L
    private var lastTx = 0L
    private var lastTime = 0L
    var bandwidthTimeout = 0L
        set(value) {
            field = value
            poll()
        }

    private val tick = Runnable {
        val rx = android.net.TrafficStats.getTotalRxBytes()
        val tx = android.net.TrafficStats.getTotalTxBytes()
        val now = SystemClock.elapsedRealtime()
        val ms = now - lastTime
        callback?.trafficUpdated(BaseService.profileId, TrafficStats((rx - lastRx) * 1000 / ms,
            rx - BaseService.rxStart, (tx - lastTx) * 1000 / ms, tx - BaseService.txStart))
        poll()
    }

    /** Sends the traffic from now on while the service is connected and bandwidthTimeout > 0, else stops. */
    private fun poll() {
        handler.removeCallbacks(tick)
        if (callback == null || BaseService.current != BaseService.State.Connected || bandwidthTimeout <= 0) return
        lastRx = android.net.TrafficStats.getTotalRxBytes()
        lastTx = android.net.TrafficStats.getTotalTxBytes()
        lastTime = SystemClock.elapsedRealtime()
        handler.postDelayed(tick, bandwidthTimeout)
    }

    internal fun stateChanged(state: BaseService.State, profileName: String?) {
        handler.post {
            // msg is always null here; the real service passes an error message when a start
            // fails.
            callback?.stateChanged(state, profileName, null)
            poll()
        }
    }

    fun connect(context: Context, callback: Callback) {
        this.callback = callback
        BaseService.connections += this
        callback.onServiceConnected(BaseService)
        poll()
    }

    fun disconnect(context: Context) {
        BaseService.connections -= this
        callback = null
        poll()
    }
}

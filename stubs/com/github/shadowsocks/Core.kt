package com.github.shadowsocks

import com.github.shadowsocks.bg.BaseService

/** Stand-in for the VPN core's entry point: starts and stops the in-process BaseService stand-in. */
object Core {
    fun switchProfile(id: Long) {
        BaseService.profileId = id
    }

    fun startService() = BaseService.start()

    fun stopService() = BaseService.stop()
}

package com.github.shadowsocks.utils

/** Stand-in for the VPN core's direct boot support: nothing of direct boot runs here. */
object DirectBoot {
    fun update() {}
}

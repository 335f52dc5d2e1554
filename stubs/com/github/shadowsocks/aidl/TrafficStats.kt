package com.github.shadowsocks.aidl

/** Stand-in for the VPN core's traffic figures: bytes per second, and bytes since the service started. */
class TrafficStats(val rxRate: Long, val rxTotal: Long, val txRate: Long, val txTotal: Long)

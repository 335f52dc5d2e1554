package com.github.shadowsocks.aidl

/** Stand-in for the VPN core's service interface: the service's state, as the ordinal of BaseService.State. */
interface IShadowsocksService {
    val state: Int
}

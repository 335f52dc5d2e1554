/*
 * Holds a profile's fields in a data class; each short-named method sets or returns one field
 * without checking it.
 */
package com.github.shadowsocks.database

/** Stand-in for the VPN core's profile: a VPN server's settings and the account signed in to it. */
data class Profile(
    var id: Long = 0, var port: Int = 0, var password: String = "", var method: String = "",
    var authUrl: String = "", var authUrlCopy: String = "", var expiryUrl: String = "", var ipv6: Boolean = false,
    var udpFlag: Boolean = false, var name: String = "", var username: String = "", var accountPassword: String = "",
    var deviceId: String = "", var network: String = "", var host: String = "",
) {
    fun c(id: Long) { this.id = id }
    fun a(port: Int) { this.port = port }
    fun o(password: String) { this.password = password }
    fun l(method: String) { this.method = method }
    fun j(url: String) { authUrl = url }
    fun t() = authUrl
    fun b(url: String) { authUrlCopy = url }
    fun d(url: String) { expiryUrl = url }
    fun i() = expiryUrl
    fun d(ipv6: Boolean) { this.ipv6 = ipv6 }
    fun c(flag: Boolean) { udpFlag = flag }
    fun m(name: String) { this.name = name }
    fun k(username: String) { this.username = username }
    fun u() = username
    fun h(password: String) { accountPassword = password }
    fun r() = accountPassword
    fun c(deviceId: String) { this.deviceId = deviceId }
    fun f() = deviceId
    fun n(network: String) { this.network = network }
    fun y() = network
    fun e(host: String) { this.host = host }
}

package com.github.shadowsocks.database

/** Stand-in for the VPN core's profile database: the profiles by id, in memory. */
object ProfileManager {
    private val profiles = mutableMapOf<Long, Profile>()

    /** Makes the store ready: in memory it always is. */
    fun a() {}

    fun getProfile(id: Long) = profiles[id]?.copy()

    fun c(profile: Profile) {
        profiles[profile.id] = profile.copy()
    }
}

/*
 * Keeps the settings in memory only and calls every registered listener on each putString, even
 * when the value has not changed.
 */
package com.github.shadowsocks.preference

import androidx.preference.PreferenceDataStore

/** Stand-in for the VPN core's settings: in memory, telling publicStore's listeners of each change. */
object DataStore {
    val publicStore = PublicStore()
    var serviceMode: String
        get() = publicStore.getString("serviceMode", null) ?: "vpn"
        set(value) = publicStore.putString("serviceMode", value)

    class PublicStore : PreferenceDataStore() {
        private val values = mutableMapOf<String, String?>()
        private val listeners = mutableSetOf<OnPreferenceDataStoreChangeListener>()

        override fun getString(key: String, defValue: String?) = values[key] ?: defValue

        override fun putString(key: String, value: String?) {
            values[key] = value
            listeners.forEach { it.onPreferenceDataStoreChanged(this, key) }
        }

        fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) = listeners.add(listener)

        fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) = listeners.remove(listener)
    }
}

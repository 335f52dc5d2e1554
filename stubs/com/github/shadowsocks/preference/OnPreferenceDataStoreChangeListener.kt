package com.github.shadowsocks.preference

import androidx.preference.PreferenceDataStore

/** Stand-in for the VPN core's listener of its settings store. */
interface OnPreferenceDataStoreChangeListener {
    fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String)
}

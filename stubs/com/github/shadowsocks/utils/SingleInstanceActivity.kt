package com.github.shadowsocks.utils

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Stand-in for the VPN core's SingleInstanceActivity: lets one activity of a class be open at a time. */
class SingleInstanceActivity private constructor(private val type: Class<*>) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) open.remove(type)
    }

    companion object {
        private val open = mutableSetOf<Class<*>>()

        /** Registers the activity, or finishes it and returns null when one of its class is already open. */
        fun register(activity: ComponentActivity): SingleInstanceActivity? {
            if (!open.add(activity.javaClass)) {
                activity.finish()
                return null
            }
            return SingleInstanceActivity(activity.javaClass).also { activity.lifecycle.addObserver(it) }
        }
    }
}

package com.github.shadowsocks.bg

import android.os.Handler
import android.os.Looper
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Stand-in for the VPN core's remote settings client: fetches the settings, one JSON object, from the URL in
 * the system property "remote.config.url" (by default the BackendServer stand-in on this machine).
 */
object l {
    abstract class a {
        abstract fun a(retrieved: Boolean)

        companion object {
            private var values = JSONObject()

            /** Fetches the settings off the main thread, then calls callback.a(fetched) on the main thread. */
            fun a(callback: a) {
                val main = Handler(Looper.getMainLooper())
                thread {
                    val fetched = try {
                        val connection = URL(System.getProperty("remote.config.url", "http://127.0.0.1:8080/config")).openConnection()
                        connection.connectTimeout = 10000
                        connection.readTimeout = 10000
                        JSONObject(connection.getInputStream().bufferedReader().use { it.readText() })
                    } catch (e: Exception) {
                        null
                    }
                    main.post {
                        if (fetched != null) values = fetched
                        callback.a(fetched != null)
                    }
                }
            }

            /** The fetched value of key as text, "" where there is none. */
            fun a(key: String): String = values.optString(key)
        }
    }
}

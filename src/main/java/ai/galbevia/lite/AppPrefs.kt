/*
 * Reads and writes strings and longs in the private "app" preferences file; instance builds a new
 * wrapper on each access and needs App.onCreate to have set App.app first.
 */
package ai.galbevia.lite

import android.content.Context

/** The app's own settings, kept in its SharedPreferences. */
class AppPrefs private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE)

    fun getString(key: String, default: String): String = prefs.getString(key, default) ?: default
    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    fun getLong(key: String, default: Long) = prefs.getLong(key, default)
    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    companion object {
        val instance get() = AppPrefs(App.app)
    }
}

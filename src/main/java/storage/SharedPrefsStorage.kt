/*
 * Keeps strings in a private SharedPreferences file, also read directly through preferences.
 */
package storage

import android.content.Context
import android.content.SharedPreferences

/**
 * ConfigStorage in the app's SharedPreferences file [name].
 */
internal class SharedPrefsStorage(context: Context, name: String) : ConfigStorage {
    val preferences: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun save(key: String, value: String) = write(key, value)

    /**
     * apply updates memory at once and writes to disk in the background, so a read right after
     * sees the value.
     */
    fun write(key: String, value: String) = preferences.edit().putString(key, value).apply()
}

/*
 * Stores a string value under a key, as SharedPrefsStorage does.
 */
package storage

internal interface ConfigStorage {
    fun save(key: String, value: String)
}

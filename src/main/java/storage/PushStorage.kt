package storage

import android.content.Context
import androidx.core.content.edit

/**
 * Keeps the push token and the key of the last marketing push in the app's preferences.
 */
object PushStorage {
    private const val PREFS_NAME = "push_storage"
    private const val TOKEN_KEY = "token"
    private const val UNIQUE_KEY = "unique_key"

    fun saveToken(context: Context, token: String) = save(context, TOKEN_KEY, token)

    fun saveUniqueKey(context: Context, uniqueKey: String) = save(context, UNIQUE_KEY, uniqueKey)

    private fun save(context: Context, key: String, value: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit { putString(key, value) }
    }
}

package storage

import android.content.Context
import androidx.core.content.edit
import com.selrimex.peldalor.android.services.CloudMessagingHandler

/**
 * Keeps the push token (with the FCM service's tokens) and the key of the last marketing push in the app's preferences.
 */
object PushStorage {
    private const val PREFS_NAME = "push_storage"
    private const val UNIQUE_KEY = "unique_key"

    /** Kept as the new token, which the next start copies into the cookie. */
    fun saveToken(context: Context, token: String) = CloudMessagingHandler.setNewToken(context, token)

    fun saveUniqueKey(context: Context, uniqueKey: String) = save(context, UNIQUE_KEY, uniqueKey)

    private fun save(context: Context, key: String, value: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit { putString(key, value) }
    }
}

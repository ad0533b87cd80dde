/*
 * Reads and writes settings in two SharedPreferences stores. A private file named by
 * Const.LOCATION_PREFS_NAME holds the location string. The application context's default
 * preferences hold debug flags, whose keys come from string resources. Each call fetches its store
 * anew, so nothing is cached here.
 */
package com.selrimex.peldalor.android.helpers

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.selrimex.peldalor.android.R

object Prefs {

    fun getLocation(context: Context): String {
        // A missing key or a stored null both give "", so callers never receive null.
        return getLocationPrefs(context).getString(Const.LOCATION_KEY, "") ?: ""
    }

    fun setLocation(context: Context, value: String?) {
        with(getLocationPrefs(context).edit()) {
            // Passing null removes the key, after which getLocation returns ""; apply() writes to
            // disk asynchronously.
            putString(Const.LOCATION_KEY, value)
            apply()
        }
    }

    fun isApiMarketingPushOpenEnabled(context: Context): Boolean {
        val key = context.getString(R.string.debug_pref_api_marketing_push_open_key)
        // Both marketing flags count as enabled until they are stored as false, while
        // isSiteDisabled defaults to false.
        return getPrefs(context).getBoolean(key, true)
    }

    fun isApiMarketingTokenUpdateEnabled(context: Context): Boolean {
        val key = context.getString(R.string.debug_pref_api_marketing_token_update_key)
        return getPrefs(context).getBoolean(key, true)
    }

    fun isSiteDisabled(context: Context): Boolean {
        val key = context.getString(R.string.debug_pref_load_error_key)
        return getPrefs(context).getBoolean(key, false)
    }

    private fun getLocationPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(Const.LOCATION_PREFS_NAME, Context.MODE_PRIVATE)
    }

    private fun getPrefs(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
    }
}

// Stand-in for the acquiring SDK's Google Pay helper (billing, not served): reads the token out of
// Google Pay's answer.
package ui

import android.content.Intent

object i_2 {
    const val EXTRA_TOKEN = "ui.i_2.TOKEN"

    /** The token in Google Pay's answer [data], or null if it holds none. */
    fun a(data: Intent): String? = data.getStringExtra(EXTRA_TOKEN)
}

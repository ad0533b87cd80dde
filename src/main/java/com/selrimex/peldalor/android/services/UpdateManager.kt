package com.selrimex.peldalor.android.services

import android.app.Activity

interface UpdateManager {
    /** True when the store offers an update of the app. */
    fun checkForUpdate(activity: Activity): Boolean
}

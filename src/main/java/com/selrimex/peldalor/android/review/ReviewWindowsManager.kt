/*
 * Shows the review window and holds a listener for the reviewed flag.
 */
package com.selrimex.peldalor.android.review

import android.content.Context

abstract class ReviewWindowsManager {
    abstract fun showReviewInMarket(context: Context)
    var clientHasReviewListener: ((Boolean) -> Unit)? = null
}

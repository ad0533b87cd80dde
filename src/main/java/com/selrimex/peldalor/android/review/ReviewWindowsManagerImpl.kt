/*
 * Opens the Play in-app review flow when given an Activity. Without an Activity, or when the
 * review request fails, it opens the market URL from resources in whatever app handles it.
 */
package com.selrimex.peldalor.android.review

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.core.net.toUri
import com.google.android.play.core.review.ReviewManagerFactory
import com.selrimex.peldalor.android.R
import logging.Logger

class ReviewWindowsManagerImpl : ReviewWindowsManager() {
    /**
     * The in-app review flow does not tell whether the client reviewed, so clientHasReviewListener
     * is not called here.
     */
    override fun showReviewInMarket(context: Context) {
        showReviewDialog(context)
    }

    private fun showReviewDialog(context: Context) {
        // The in-app review flow needs an Activity, so any other Context goes straight to the
        // market link.
        val activity = context as? Activity ?: return redirectToGooglePlay(context)
        val manager = ReviewManagerFactory.create(activity)
        // The request runs asynchronously, and a failed request falls back to the market page.
        manager.requestReviewFlow().addOnCompleteListener { request ->
            if (request.isSuccessful) manager.launchReviewFlow(activity, request.result)
            else redirectToGooglePlay(activity)
        }
    }

    private fun redirectToGooglePlay(context: Context) {
        val page = context.getString(R.string.market_url).toUri()
        try {
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            // When no app can open the URI, the error is logged and nothing is shown.
            Logger.error(e, e.message ?: "ActivityNotFoundException open market uri")
        }
    }
}

package com.selrimex.peldalor.android.review

import android.content.Context

class ReviewWindowsManagerImpl : ReviewWindowsManager() {
    /**
     * ReviewManager still clears its count and order flag after this returns, although nothing is
     * shown.
     */
    override fun showReviewInMarket(context: Context) {
        // Intentionally does nothing.
    }

    private fun showReviewDialog(context: Context) {
    }

    private fun redirectToGooglePlay(context: Context) {
    }
}

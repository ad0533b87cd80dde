/*
 * Decides when to show a store review prompt, keeping three values in private SharedPreferences: a
 * reviewed flag, an order flag and an action counter. clientMadeOrder sets the order flag. Each
 * later requestReview call raises the counter, and the sixth such call opens the review window,
 * then clears the counter and the order flag, so another order is needed before the next prompt.
 * The window's listener writes the reviewed flag, which stops both methods from doing anything
 * more.
 */
package com.selrimex.peldalor.android.review

import android.content.Context
import android.content.SharedPreferences
import com.selrimex.peldalor.android.helpers.Const

class ReviewManager(private val context: Context) {
    private val reviewWindow: ReviewWindowsManager = ReviewWindowsManagerImpl()

    init {
        // Wired in init so any report from the window reaches the same prefs that requestReview
        // reads.
        reviewWindow.clientHasReviewListener = { setClientHasReview(it) }
    }

    /**
     * Going through the application context means the same prefs file is used whatever Context
     * this manager was built with.
     */
    private fun getPrefs(): SharedPreferences {
        return context.applicationContext.getSharedPreferences(Const.REVIEW_PREFS_NAME,
            Context.MODE_PRIVATE)
    }

    private fun isClientHasReview(): Boolean {
        return getPrefs().getBoolean(Const.REVIEW_PREFS_KEY_CLIENT_HAS_REVIEW, false)
    }

    private fun setClientHasReview(isClientHasReview: Boolean) {
        // apply() writes to disk in the background but updates the in-memory value at once, so the
        // next read in the same call sees it.
        getPrefs().edit().putBoolean(Const.REVIEW_PREFS_KEY_CLIENT_HAS_REVIEW, isClientHasReview).apply()
    }

    private fun isClientHasOrder(): Boolean {
        return getPrefs().getBoolean(Const.REVIEW_PREFS_KEY_CLIENT_HAS_ORDER, false)
    }

    private fun setClientHasOrder(isHasOrder: Boolean) {
        getPrefs().edit().putBoolean(Const.REVIEW_PREFS_KEY_CLIENT_HAS_ORDER, isHasOrder).apply()
    }

    private fun getActionCount(): Int {
        return getPrefs().getInt(Const.REVIEW_PREFS_KEY_ACTION_COUNT, 0)
    }

    private fun setActionCount(actionCount: Int) {
        getPrefs().edit().putInt(Const.REVIEW_PREFS_KEY_ACTION_COUNT, actionCount).apply()
    }

    /**
     * The action counter is left as it is here and only cleared after a prompt.
     */
    fun resetClientHasReviewAndOrder() {
        setClientHasReview(false)
        setClientHasOrder(false)
    }

    fun clientMadeOrder() {
        // Once reviewed, orders are ignored, and repeated orders before a prompt change nothing.
        if (isClientHasReview()) return
        if (isClientHasOrder()) return
        setClientHasOrder(true)
    }

    fun requestReview() {
        if (isClientHasReview()) return
        if (!isClientHasOrder()) return

        // The counter only grows while the order flag is set: calls 1 to 5 after an order return
        // at the check below, and call 6 gives count 6 and shows the window.
        val count = getActionCount() + 1
        setActionCount(count)

        if (count <= 5) return

        reviewWindow.showReviewInMarket(context)
        // Both resets follow the prompt, so the cycle restarts from zero only after a new
        // clientMadeOrder.
        setActionCount(0)

        // reset has order variable
        setClientHasOrder(false)
    }
}

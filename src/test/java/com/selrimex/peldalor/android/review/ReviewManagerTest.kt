/*
 * Checks ReviewManager's counter of review requests, read straight from its REVIEW_PREFS
 * preferences. Requests count only after clientMadeOrder. Five counted requests leave the count at
 * 5, and the sixth resets both the count and the order flag. A stored review flag stops all
 * counting until resetClientHasReviewAndOrder clears it.
 */
package com.selrimex.peldalor.android.review

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReviewManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("REVIEW_PREFS", Context.MODE_PRIVATE)
    /**
     * Built on the same application context, so it shares the preferences file the helpers below
     * read.
     */
    private val review = ReviewManager(context)

    private fun count() = prefs.getInt("REVIEW_ACTION_COUNT", 0)
    private fun hasOrder() = prefs.getBoolean("REVIEW_CLIENT_HAS_ORDER", false)

    @Test
    fun actionsAfterAnOrderCountUpToThePromptThenStartAgain() {
        review.requestReview()
        assertEquals(0, count())
        review.clientMadeOrder()
        repeat(5) { review.requestReview() }
        assertEquals(5, count())
        assertTrue(hasOrder())
        review.requestReview()
        assertEquals(0, count())
        assertFalse(hasOrder())
    }

    @Test
    fun aClientWhoReviewedIsNotCountedUntilReset() {
        // commit writes the review flag synchronously, before the manager is used.
        prefs.edit().putBoolean("REVIEW_CLIENT_HAS_REVIEW", true).commit()
        review.clientMadeOrder()
        review.requestReview()
        assertFalse(hasOrder())
        assertEquals(0, count())
        review.resetClientHasReviewAndOrder()
        review.clientMadeOrder()
        review.requestReview()
        assertEquals(1, count())
    }
}

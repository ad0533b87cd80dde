/*
 * When an animation ends, hides both the payment button wrapper and the payment wrapper, so the
 * views stay visible while the animation runs.
 */
package com.selrimex.peldalor.android

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import com.selrimex.peldalor.android.databinding.MainLayoutBinding

class HidePaymentsAnimatorListener (private val binding : MainLayoutBinding) : AnimatorListenerAdapter() {
	override fun onAnimationEnd(animation: Animator)
	{
		binding.wrapPaymentButton.visibility = View.GONE
		binding.wrapPayment.visibility = View.GONE
	}
}

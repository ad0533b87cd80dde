/*
 * Draws a checkout button that switches between a normal label, a loading shimmer, a checking-out
 * progress indicator and an error message. Callers set value, disabled and state, then call
 * updateState(), which hands off to one state painter and afterwards writes the label text. Each
 * painter sets which of the shimmer, the button container and the progress group are visible, and
 * also sets the enabled flag and the root background. In the error and checking-out states, the
 * title view shows a fixed label instead of value. Clicks always go to whatever onClick holds at
 * the moment of the click.
 */
package com.yandex.pay.core.ui.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.annotation.StyleRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import databinding.CheckoutButtonBinding
import model.CheckoutState
import theme.ColorIds
import theme.DrawableIds
import theme.LabelType
import utils.hide
import utils.show

@SuppressLint("ViewConstructor", "PrivateResource")
class CheckoutButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    @StyleRes defStyleRes: Int = 0,
) : ConstraintLayout(context, attrs, defStyle, defStyleRes) {
    private val binding: CheckoutButtonBinding = CheckoutButtonBinding.inflate(
        LayoutInflater.from(context),
        this,
    )

    /**
     * None of these take effect until updateState() runs. Because disabled starts as true, the
     * normal state begins disabled.
     */
    var value: String = ""
    var disabled: Boolean = true
    var state: CheckoutState = CheckoutState.NORMAL
    var onClick: () -> Unit = CheckoutButtonEmptyAction

    init {
        // Tints the spinner with the progress color through SRC_IN, which keeps the spinner's
        // shape and replaces its color.
        binding.yandexpayCheckoutProgressIndicator
            .indeterminateDrawable
            .setColorFilter(
                ResourcesCompat.getColor(resources, ColorIds.progressIndication, context.theme),
                PorterDuff.Mode.SRC_IN,
            )

        // The shimmer keeps this instance, but every state painter later gives the root a freshly
        // loaded background.
        val shapeDrawable: Drawable? =
            ResourcesCompat.getDrawable(resources, DrawableIds.checkoutButtonBackground, context.theme)

        binding.root.apply {
            background = shapeDrawable
            foreground =
                ResourcesCompat.getDrawable(resources, DrawableIds.checkoutButtonForeground, context.theme)
            isClickable = true
            isFocusable = true
        }
        binding.yandexpayShimmer.apply {
            background = shapeDrawable
        }

        // The lambda reads the onClick property at click time, so assigning a new onClick works
        // without registering the listener again.
        setOnClickListener {
            onClick()
        }

        // With the defaults NORMAL and disabled = true, the button starts disabled with the
        // disabled background.
        updateState()
    }

    fun updateState() {
        // CHECKED_OUT has no painter of its own and looks the same as LOADING.
        when (state) {
            CheckoutState.LOADING -> showLoadingState()
            CheckoutState.CHECKING_OUT -> showCheckingOutState()
            CheckoutState.CHECKED_OUT -> showLoadingState()
            CheckoutState.NORMAL -> showNormalState()
            CheckoutState.ERROR -> showErrorState()
        }

        // Runs after every state, so the label text stays current even while its container is
        // hidden.
        binding.yandexpayButtonText.setText(value)
    }

    /**
     * Replaces the button content with the progress group, paints the "checking out" title in the
     * progress color and removes any icon that the error state left behind.
     */
    private fun showCheckingOutState() {
        binding.yandexpayShimmer.hide()
        binding.yandexpayButtonContainer.hide()
        binding.yandexpayCheckoutProgressIndicationGroup.show()

        isEnabled = false

        binding.root.background =
            ResourcesCompat.getDrawable(resources, DrawableIds.checkoutButtonProgressBackground, context.theme)
        binding.yandexpayProgressIndicationTitle.setTextColor(
            ResourcesCompat.getColor(resources, ColorIds.progressIndication, context.theme),
        )
        binding.yandexpayProgressIndicationTitle.setText(LabelType.checkingOutTitle)
        binding.yandexpayProgressIndicationTitle
            .setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
    }

    /**
     * Hides the progress group but then shows the title view on its own, painted in the error
     * color.
     */
    private fun showErrorState() {
        binding.yandexpayShimmer.hide()
        binding.yandexpayButtonContainer.hide()
        binding.yandexpayCheckoutProgressIndicationGroup.hide()
        binding.yandexpayProgressIndicationTitle.show()

        isEnabled = false

        binding.root.background =
            ResourcesCompat.getDrawable(resources, DrawableIds.checkoutButtonErrorBackground, context.theme)
        binding.yandexpayProgressIndicationTitle.setTextColor(
            ResourcesCompat.getColor(
                resources,
                ColorIds.errorText,
                context.theme,
            ),
        )
        binding.yandexpayProgressIndicationTitle
            .setText(LabelType.errorTitle)
        // The relative order is start, top, end, bottom, so the error icon sits at the end of the
        // title.
        binding.yandexpayProgressIndicationTitle
            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                DrawableIds.errorIcon,
                0,
            )
    }

    /**
     * Clears the compound icons so that an error icon does not remain after moving from ERROR to
     * LOADING.
     */
    private fun showLoadingState() {
        binding.yandexpayCheckoutProgressIndicationGroup.hide()
        binding.yandexpayButtonContainer.hide()
        binding.yandexpayShimmer.show()

        isEnabled = false

        binding.root.background =
            ResourcesCompat.getDrawable(resources, DrawableIds.checkoutButtonProgressBackground, context.theme)
        binding.yandexpayProgressIndicationTitle
            .setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
    }

    private fun showNormalState() {
        binding.yandexpayShimmer.hide()
        binding.yandexpayCheckoutProgressIndicationGroup.hide()
        binding.yandexpayButtonContainer.show()

        // For example, disabled = false gives isEnabled = true and the regular background, while
        // disabled = true gives isEnabled = false and the disabled background.
        isEnabled = !disabled

        binding.root.background =
            ResourcesCompat.getDrawable(
                resources,
                if (disabled) {
                    DrawableIds.checkoutButtonDisabledBackground
                } else {
                    DrawableIds.checkoutButtonBackground
                },
                context.theme,
            )
    }

    private data object CheckoutButtonEmptyAction : (() -> Unit) {
        override fun invoke() {
        }
    }
}

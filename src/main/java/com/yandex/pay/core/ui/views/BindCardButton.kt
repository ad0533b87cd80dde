package com.yandex.pay.core.ui.views

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import buttonstate.BindCardState
import databinding.BindCardButtonBinding
import paysdk.R
import utils.hide
import utils.show

/**
 * A button with four visual states chosen by state. Callers set state, disabled and title, then
 * call updateState, because the setters do not redraw anything. A single click listener installed
 * at construction forwards to onClick only in the NORMAL state when the button is not disabled.
 * Each show method sets its own background, title text, color and trailing icon, and toggles the
 * progress bar.
 */
internal class BindCardButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr, defStyleRes) {

    private val binding = BindCardButtonBinding.inflate(LayoutInflater.from(context), this)
    /**
     * Changing disabled, state or title has no visible effect until updateState runs.
     */
    var disabled = false
    var state = BindCardState.NORMAL
    var title = ""

    var onClick: () -> Unit = {}

    init {
        isFocusable = true
        isClickable = true
        background = ResourcesCompat.getDrawable(
            resources,
            R.drawable.button_normal,
            context.theme
        )
        foreground = ResourcesCompat.getDrawable(
            resources,
            R.drawable.button_foreground,
            context.theme
        )
        val progressColor = resources.getColor(R.color.progress, context.theme)
        // SRC_IN keeps the spinner's shape and replaces its color with the progress color.
        binding.progressBar.indeterminateDrawable.setColorFilter(
            progressColor,
            PorterDuff.Mode.SRC_IN
        )
        // This is installed once; per-state gating happens in onButtonClick rather than by
        // swapping listeners.
        setOnClickListener { onButtonClick() }
        updateState()
    }

    private fun onButtonClick() {
        // Clicks are ignored here as well as through isClickable, so a click cannot fire onClick
        // outside an enabled NORMAL state.
        if (disabled || state != BindCardState.NORMAL) return
        onClick()
    }

    /**
     * DONE uses a fixed label instead of title and leaves isEnabled as the previous state set it.
     */
    private fun showDoneState() {
        binding.progressBar.hide()
        isFocusable = false
        isClickable = false
        background = ResourcesCompat.getDrawable(
            resources,
            R.drawable.button_done,
            context.theme
        )
        binding.title.setText(R.string.label_done)
        binding.title.setTextColor(
            ResourcesCompat.getColor(resources, R.color.done, context.theme)
        )
        binding.title.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0,
            0,
            R.drawable.done_icon,
            0
        )
        binding.title.show()
    }

    private fun showErrorState() {
        binding.progressBar.hide()
        isFocusable = false
        isClickable = false
        // isEnabled is forced true while click and focus stay off, and the caller's title is shown
        // with the error color.
        isEnabled = true
        background = ResourcesCompat.getDrawable(
            resources,
            R.drawable.button_error,
            context.theme
        )
        binding.title.setTextColor(
            ResourcesCompat.getColor(resources, R.color.error, context.theme)
        )
        binding.title.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0,
            0,
            R.drawable.error_icon,
            0
        )
        binding.title.text = title
        binding.title.show()
    }

    /**
     * Only NORMAL reads disabled. For example, disabled true selects button_disabled and
     * disabled_text and makes the view not clickable, focusable or enabled.
     */
    private fun showNormalState() {
        binding.progressBar.hide()
        isFocusable = !disabled
        isClickable = !disabled
        isEnabled = !disabled
        background = ResourcesCompat.getDrawable(resources,
            if (disabled) R.drawable.button_disabled else R.drawable.button_normal,
            context.theme
        )
        binding.title.setTextColor(
            ResourcesCompat.getColor(
                resources,
                if (disabled) R.color.disabled_text else R.color.normal_text,
                context.theme
            )
        )
        // This clears any done or error icon left from an earlier state.
        binding.title.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        binding.title.text = title
        binding.title.show()
    }

    /**
     * PROGRESS shows the spinner with a fixed label and does not change isEnabled.
     */
    private fun showProgressState() {
        isFocusable = false
        isClickable = false
        background = ResourcesCompat.getDrawable(
            resources,
            R.drawable.button_progress,
            context.theme
        )
        binding.title.setText(R.string.label_progress)
        binding.title.setTextColor(
            ResourcesCompat.getColor(resources, R.color.progress, context.theme)
        )
        binding.title.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        binding.progressBar.show()
        binding.title.show()
    }

    fun updateState() {
        when (state) {
            BindCardState.PROGRESS -> showProgressState()
            BindCardState.DONE -> showDoneState()
            BindCardState.ERROR -> showErrorState()
            BindCardState.NORMAL -> showNormalState()
        }
    }
}

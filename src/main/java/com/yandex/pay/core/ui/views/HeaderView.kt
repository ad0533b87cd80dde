/*
 * Top header bar that shows the logo and avatar in root mode, or only a back button otherwise.
 * Changing root has no effect until updateVisibility is called. Back-button clicks are passed to
 * onBackButtonClick when it is set.
 */
package com.yandex.pay.core.ui.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import databinding.YandexPayHeaderViewBinding
import avatar.Avatar
import theme.ThemeLogos
import utils.ViewUtils

internal class HeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Read only by updateVisibility. It defaults to true, so the init block first shows the logo
     * and avatar.
     */
    var root: Boolean = true

    var onBackButtonClick: (() -> Unit)? = null

    fun updateVisibility() {
        if (root) {
            ViewUtils.hide(binding.yandexpayBackButton)
            ViewUtils.show(binding.yandexpayMainLogoTitle)
            ViewUtils.show(binding.yandexpayAvatar)
        } else {
            ViewUtils.hide(binding.yandexpayMainLogoTitle)
            ViewUtils.hide(binding.yandexpayAvatar)
            ViewUtils.show(binding.yandexpayBackButton)
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this binding
     * already exists when avatar and the init block use it.
     */
    private val binding = YandexPayHeaderViewBinding.inflate(LayoutInflater.from(context), this)

    val avatar: Avatar = binding.yandexpayAvatar

    init {
        binding.yandexpayMainLogoTitle.setImageDrawable(loadLogo(context))
        binding.yandexpayBackButton.setOnClickListener {
            notifyBackButtonClick()
        }
        updateVisibility()
    }

    private fun notifyBackButtonClick() {
        onBackButtonClick?.invoke()
    }

    private fun loadLogo(context: Context): Drawable {
        return ThemeLogos.requireLogo()
    }

    /**
     * Each call replaces the avatar's previous click listener.
     */
    fun setOnAvatarClickListener(onAvatarClick: () -> Unit) {
        binding.yandexpayAvatar.setOnClickListener { onAvatarClick() }
    }
}

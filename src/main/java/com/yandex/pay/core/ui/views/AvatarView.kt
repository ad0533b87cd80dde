/*
 * A horizontal, end-aligned row that implements AvatarContract. Callers set image, disabled and
 * name, then call updateViews to push them into the inflated layout. Until an image is present,
 * only a shimmer placeholder is shown; once set, the name and image replace it. The disabled flag
 * switches click, focus and enabled state on the root.
 */
package com.yandex.pay.core.ui.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import buttonstate.AvatarContract
import databinding.AvatarViewBinding
import utils.hide
import utils.show

internal class AvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes), AvatarContract {

    private val binding = AvatarViewBinding.inflate(LayoutInflater.from(context), this)

    /**
     * Assigning these properties does not touch the views; updateViews must be called afterwards.
     */
    override var image: Drawable? = null
    override var disabled: Boolean = false
    override var name: String = ""

    init {
        orientation = HORIZONTAL
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        binding.image.clipToOutline = true
        // The first call shows the shimmer, because image starts as null.
        updateViews()
    }

    override fun updateViews() {
        binding.name.text = name
        // The name text is set even while hidden, so it is ready when an image arrives.
        if (image == null) {
            binding.name.hide()
            binding.image.hide()
            binding.shimmer.show()
        } else {
            binding.shimmer.hide()
            binding.name.show()
            binding.image.show()
            binding.image.setImageDrawable(image)
        }
        binding.root.isClickable = !disabled
        binding.root.isFocusable = !disabled
        binding.root.isEnabled = !disabled
    }
}

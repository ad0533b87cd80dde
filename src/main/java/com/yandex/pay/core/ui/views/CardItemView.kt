/*
 * Shows a card row that has an image, a title, an optional subtitle and an accessory icon, or a
 * shimmer placeholder while loading. Callers set the public properties and then call refresh(),
 * which turns those values into view visibility, text and drawables in one pass. The only property
 * that acts as soon as it is set is onClick, whose setter installs the click listener. The card
 * background drawable is loaded once in init and shared by the root and the shimmer.
 */
package com.yandex.pay.core.ui.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import databinding.CardItemViewBinding
import model.AccessoryType
import theme.DrawableIds
import utils.hide
import utils.show

@SuppressLint("ViewConstructor", "PrivateResource")
class CardItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    @StyleRes defStyleRes: Int = 0,
) : ConstraintLayout(context, attrs, defStyle, defStyleRes) {
    /**
     * Inflated straight into this layout, so the card's child views live inside CardItemView
     * itself.
     */
    private val binding: CardItemViewBinding = CardItemViewBinding.inflate(
        LayoutInflater.from(context),
        this,
    )

    /**
     * These properties have no setters of their own, so changing any of them leaves the screen
     * unchanged until refresh() is called.
     */
    var image: Int? = null
    var loading: Boolean = false
    var accessoryType: AccessoryType = AccessoryType.None
    var title: String = ""
    var subtitle: String = ""

    /**
     * Each assignment registers a new listener that calls the assigned lambda. Until the first
     * assignment this property installs no listener, and the empty default only stands for "no
     * action".
     */
    var onClick: () -> Unit = CardItemEmptyAction
        set(value) {
            field = value
            setOnClickListener { value() }
        }

    private fun setImageFromResource(view: ImageView, @DrawableRes drawableId: Int) =
        view.setImageDrawable(
            ResourcesCompat.getDrawable(resources, drawableId, context.theme),
        )

    init {
        // The same Drawable instance becomes the background of both the root and the shimmer, so
        // the placeholder takes the card's shape.
        val shapeDrawable: Drawable? =
            ResourcesCompat.getDrawable(resources, DrawableIds.cardItemBackground, context.theme)
        binding.root.apply {
            foreground =
                ResourcesCompat.getDrawable(resources, DrawableIds.cardItemForeground, context.theme)
            isClickable = true
            isFocusable = true
            background = shapeDrawable
        }
        binding.yandexpayShimmer.apply {
            background = shapeDrawable
        }
        // Runs with the defaults: not loading, no accessory, empty title and subtitle. The result
        // is a title allowed two lines, a hidden subtitle, hidden accessories and a cleared image.
        refresh()
    }

    fun refresh() {
        // The loading branch only hides content. Title, subtitle and image keep their old values
        // until a later non-loading refresh.
        if (loading) {
            binding.yandexpayCardTitle.hide()
            binding.yandexpayCardSubtitle.hide()
            binding.yandexpayCardItemImage.hide()
            binding.yandexpayCardItemAccessoryImageCenter.hide()
            binding.yandexpayCardItemAccessoryImageTop.hide()

            binding.yandexpayShimmer.show()
        } else {
            binding.yandexpayShimmer.hide()

            binding.yandexpayCardTitle.show()

            binding.yandexpayCardItemImage.show()

            // Exactly one accessory slot is visible at a time: the checkmark in the top slot or
            // the disclosure arrow in the centre slot.
            when (accessoryType) {
                AccessoryType.None -> {
                    binding.yandexpayCardItemAccessoryImageTop.hide()
                    binding.yandexpayCardItemAccessoryImageCenter.hide()
                }

                AccessoryType.Checkmark -> {
                    binding.yandexpayCardItemAccessoryImageCenter.hide()
                    binding.yandexpayCardItemAccessoryImageTop.show()
                    setImageFromResource(
                        binding.yandexpayCardItemAccessoryImageTop,
                        DrawableIds.checkmarkAccessory,
                    )
                }

                AccessoryType.Disclosure -> {
                    binding.yandexpayCardItemAccessoryImageTop.hide()
                    binding.yandexpayCardItemAccessoryImageCenter.show()

                    setImageFromResource(
                        binding.yandexpayCardItemAccessoryImageCenter,
                        DrawableIds.disclosureAccessory,
                    )
                }
            }

            binding.yandexpayCardTitle.text = title
            // With subtitle "" the title may wrap to 2 lines. With subtitle "Expires 12/30" the
            // subtitle shows and the title is limited to 1 line.
            if (subtitle.isEmpty()) {
                binding.yandexpayCardSubtitle.hide()
                binding.yandexpayCardTitle.maxLines = 2
            } else {
                binding.yandexpayCardSubtitle.show()
                binding.yandexpayCardSubtitle.text = subtitle
                binding.yandexpayCardTitle.maxLines = 1
            }

            // A null image clears any drawable set by an earlier refresh.
            binding.yandexpayCardItemImage.setImageDrawable(
                image?.let { ResourcesCompat.getDrawable(resources, it, context.theme) },
            )
        }
    }

    private data object CardItemEmptyAction : (() -> Unit) {
        override fun invoke() {
        }
    }
}

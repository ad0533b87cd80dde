/*
 * Card that shows a points count whose text comes from a string resource, with a marker in it
 * drawn as an icon and the glyphs painted with a color gradient. updatePoints stores the count and
 * size, then either hides the card or builds the spannable text and a shader sized to it. A text
 * watcher shows the card only while the text is non-empty. setSize rebuilds on a later frame,
 * except between SMALL and MEDIUM, which share the same template and palette.
 */
package com.yandex.pay.core.ui.views

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.cardview.widget.CardView
import databinding.YandexPlusPointsBinding
import paybutton.ButtonSize
import theme.ColorIds
import theme.DimenIds
import theme.DrawableIds
import theme.LabelType
import utils.ViewUtils
import utils.loadDrawable

internal class YandexPlusPointsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : CardView(context, attrs, defStyleAttr) {

    private val binding = YandexPlusPointsBinding.inflate(LayoutInflater.from(context), this)

    private var plusPoints: Int = 0
    private var size: ButtonSize = ButtonSize.LARGE
    /**
     * ImageSpan draws a drawable at its bounds, so they are set to the intrinsic size here. A null
     * result makes updatePoints hide the card.
     */
    private val plusIcon = loadDrawable(DrawableIds.plusIcon)?.apply {
        setBounds(0, 0, intrinsicWidth, intrinsicHeight)
    }

    init {
        clipToPadding = true
        radius = resources.getDimension(DimenIds.cornerRadius)
        elevation = resources.getDimension(DimenIds.elevation)
        val horizontalPadding = resources.getDimension(DimenIds.horizontalPadding).toInt()
        val verticalPadding = resources.getDimension(DimenIds.verticalPadding).toInt()
        setContentPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        setCardBackgroundColor(context.getColor(ColorIds.cardBackground))

        observeTextVisibility()
    }

    /**
     * Measures the string form of the text with the TextView's own paint, so the width matches the
     * current text size and typeface.
     */
    private fun measureTextWidth(spannablePlusText: CharSequence): Float {
        val textBounds = Rect()
        val textWidth: Int
        binding.plusText.paint.run {
            getTextBounds(spannablePlusText.toString(), 0, spannablePlusText.toString().length, textBounds)
            textWidth = textBounds.width()
        }
        return textWidth.toFloat()
    }

    /**
     * The gradient runs diagonally from the origin to the point given by the text width and text
     * size, and CLAMP repeats the edge colors beyond it. With null positions the colors are spread
     * evenly, so six colors sit at 0, 0.2, 0.4, 0.6, 0.8 and 1 along that line.
     */
    private fun createGradientShader(spannablePlusText: SpannableString, gradientColors: IntArray): Shader {
        val textWidth = measureTextWidth(spannablePlusText)
        return LinearGradient(
            0f,
            0f,
            textWidth,
            binding.plusText.textSize,
            gradientColors,
            null,
            Shader.TileMode.CLAMP
        )
    }

    private fun buildPlusText(
        plusPoints: Int,
        plusIcon: Drawable,
        size: ButtonSize
    ): SpannableString {
        val template = if (size == ButtonSize.LARGE) {
            resources.getString(LabelType.plusPointsLarge, plusPoints)
        } else {
            resources.getString(LabelType.plusPointsSmall, plusPoints)
        }
        val plusMarkImageSpan = ImageSpan(plusIcon, DynamicDrawableSpan.ALIGN_BASELINE)
        // Only the first marker gets the icon. If the template has no marker, indexOf gives -1 and
        // setSpan receives a negative start, which SpannableString rejects.
        val markIndex = template.indexOf(PLUS_MARK)
        return SpannableString(template)
            .apply {
                setSpan(plusMarkImageSpan, markIndex, markIndex + PLUS_MARK.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            }
    }

    private fun observeTextVisibility() {
        binding.plusText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
                // noop
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // noop
            }

            override fun afterTextChanged(editable: Editable?) {
                // This sets the card's own visibility, not the TextView's. A non-empty text set by
                // updatePoints therefore shows the card again after an earlier hide.
                visibility = if (editable.isNullOrEmpty()) GONE else VISIBLE
            }
        })
    }

    fun setSize(size: ButtonSize) {
        // Здесь проверка на то, что размер был изиенен.
        if (this.size == size) return

        // Переход между SMALL и MEDIUM не требует перерисовки
        if (this.size == ButtonSize.SMALL && size == ButtonSize.MEDIUM) {
            this.size = size
        } else if (this.size == ButtonSize.MEDIUM && size == ButtonSize.SMALL) {
            this.size = size
        } else {
            this.size = size
            // The lambda reads the plusPoints field when it runs, not when it is posted. If the
            // count was never set, the rebuild hides the card.
            post {
                updatePoints(plusPoints, size)
            }
        }
    }

    fun updatePoints(
        plusPoints: Int,
        size: ButtonSize,
    ) {
        this.plusPoints = plusPoints
        this.size = size
        // The count and size are stored before this check, so a later setSize rebuild still uses
        // them.
        if (plusPoints <= 0 || plusIcon == null) {
            ViewUtils.hide(this)
            return
        }
        val spannablePlusText = buildPlusText(plusPoints, plusIcon, size)
        val colors = if (size == ButtonSize.LARGE) LARGE_GRADIENT_COLORS else SMALL_GRADIENT_COLORS

        binding.plusText.text = spannablePlusText
        // The shader is set after the text so that it is measured against the new string. It
        // colors every glyph drawn by this paint.
        binding.plusText.paint.shader = createGradientShader(spannablePlusText, colors)
        binding.plusText.requestLayout()
    }

    private companion object {
        /**
         * Must match the marker text inside both the large and small templates.
         */
        private const val PLUS_MARK = "{icon}"

        private val LARGE_GRADIENT_COLORS = intArrayOf(
            Color.parseColor("#F2991D"),
            Color.parseColor("#F06151"),
            Color.parseColor("#BE40C0"),
            Color.parseColor("#505ADD"),
            Color.parseColor("#397DDB"),
            Color.parseColor("#30ABD1"),
        )

        private val SMALL_GRADIENT_COLORS = intArrayOf(
            Color.parseColor("#BE40C0"),
            Color.parseColor("#505ADD"),
            Color.parseColor("#397DDB"),
            Color.parseColor("#30ABD1"),
        )
    }
}

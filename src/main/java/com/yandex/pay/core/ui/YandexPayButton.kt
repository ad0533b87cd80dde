/*
 * A payment button built on ConstraintLayout that inflates its layout, reads its color scheme and
 * corner radius from XML attributes, and draws its content through PayButtonBinder. When attached
 * to a window it subscribes to card state from the SDK components holder, applies background and
 * text styles, and passes the current scheme and size to the facade. Each card state change
 * re-registers observers on background and brand color, and a brand color update re-renders the
 * content. Detaching removes all observers. Width below the minimum is widened during measure, and
 * clicks must go through the custom OnClickListener, which also notifies the facade.
 */
package com.yandex.pay.core.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.use
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.Observer
import cards.CardState
import components.ComponentsHolder
import databinding.PayButtonBinding
import formatting.LanguageCode
import kotlin.math.roundToInt
import paybutton.ButtonSize
import paybutton.PayButtonBinder
import paysdk.PaySdk
import paysdk.R
import utils.LazyUtils
import utils.PayUtils

/**
 * Payment button.
 *
 * [ColorScheme.BY_THEME] is used by default.
 */
class YandexPayButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Color scheme for the button.
     */
    enum class ColorScheme {
        BY_THEME,
        LIGHT,
        DARK
    }

    /**
     * Handles click events produced by [YandexPayButton].
     */
    interface OnClickListener {

        /**
         * Notifies that [YandexPayButton] is clicked
         */
        fun onClick()
    }

    /**
     * Passing this as the parent attaches the inflated layout directly to the button.
     */
    private val binding = PayButtonBinding.inflate(LayoutInflater.from(context), this)
    private val buttonRenderer = PayButtonBinder(binding)

    /**
     * Minimum width in pixels, rounded from the dimension resource; onMeasure enforces it.
     */
    private val minWidth = resources.getDimension(R.dimen.button_min_width).roundToInt()
    /**
     * Stays LARGE until the first onSizeChanged replaces it with a size derived from the width.
     */
    private var buttonSize = ButtonSize.LARGE

    private val facade by LazyUtils.lazyValue { getComponentsHolder().facade }

    /**
     * Observers are kept in fields so releaseObservers and onCardStateChanged can remove exactly
     * the instances that were registered.
     */
    private var cardState: CardState? = null
    private var cardStateObserver: Observer<CardState>? = null
    private var backgroundObserver: Observer<Drawable>? = null
    private var colorObserver: Observer<Int>? = null

    /**
     * Chosen color scheme for the button.
     *
     * Changing triggers re-render.
     */
    var colorScheme: ColorScheme = readColorScheme(attrs)
        set(value) {
            // The equality check skips re-rendering and rebuilding drawables when the same scheme
            // is set again.
            if (field == value) return
            field = value
            // Text colors, subtitle background and button background all depend on colorScheme, so
            // all three are refreshed after the content is rendered.
            buttonRenderer.render(buttonSize, value, getLanguageCode())
            applyTextStyles()
            applyBackground()
        }

    /**
     * The corner radius of the button in pixels.
     *
     * By default, the attribute value is loaded from the @dimen/button_default_corner_radius resource.
     */
    var cornerRadiusAttr: Float = readCornerRadius(attrs)
        set(value) {
            // Only the background uses the radius, so nothing else is rebuilt.
            if (field == value) return
            field = value
            applyBackground()
        }

    init {
        binding.container.clipToOutline = true
        // The default listener throws IllegalStateException, so a click before
        // setOnClickListener(OnClickListener) is called fails.
        super.setOnClickListener { onUnsetClick(it) }
    }

    /**
     * A null listener still installs a handler: facade.click runs and only the app callback is
     * skipped.
     */
    fun setOnClickListener(listener: OnClickListener?) {
        super.setOnClickListener { onClick(this, listener, it) }
    }

    /**
     * The platform overload always throws; the class itself calls super.setOnClickListener to
     * bypass it.
     */
    override fun setOnClickListener(listener: View.OnClickListener?) {
        error("Use setOnClickListener(YandexPayButton.OnClickListener) override for setting the listener")
    }

    /**
     * The scheme's drawable must be a GradientDrawable, otherwise this throws; it is wrapped in a
     * RippleDrawable tinted with the ripple_effect color.
     */
    private fun applyBackground() {
        val backgroundDrawable = PayUtils.getDrawable(context, getBackgroundRes())
        val shape = (backgroundDrawable as? GradientDrawable)
            ?: error("Wrong drawable res for YandexPayButton. You should define in an XML file with the <shape> element ")

        // mutate gives this drawable its own state, so setting the corner radius does not change
        // other drawables loaded from the same resource.
        shape.mutate()
        shape.cornerRadius = cornerRadiusAttr
        val colorState = ColorStateList.valueOf(
            resources.getColor(R.color.ripple_effect, context.theme)
        )
        background = RippleDrawable(colorState, backgroundDrawable, null)
    }

    private fun applyTextStyles() {
        binding.apply {
            // The text appearance is applied before the color so the explicit scheme color wins
            // over any color the style defines.
            primaryText.setTextAppearance(R.style.PrimaryText)
            primaryText.setTextColor(resources.getColor(getTextColorRes(), context.theme))
            primaryText.background = PayUtils.getDrawable(context, getSubTitleBackgroundRes())

            secondaryText.setTextAppearance(R.style.SecondaryText)
            secondaryText.setTextColor(resources.getColor(getTextColorRes(), context.theme))
        }
    }

    private fun readColorScheme(attrs: AttributeSet?): ColorScheme {
        // The attribute value is used as an enum ordinal: 0 is BY_THEME, 1 LIGHT, 2 DARK. A
        // missing attribute gives 0, and a value such as 3 makes checkNotNull throw.
        val colorScheme = context.obtainStyledAttributes(attrs, R.styleable.YandexPayButton, 0, 0).use {
            it.getInt(R.styleable.YandexPayButton_colorScheme, 0)
        }
        return checkNotNull(ColorScheme.values().getOrNull(colorScheme)) { "Unsupported color scheme: $colorScheme" }
    }

    private fun readCornerRadius(attrs: AttributeSet?): Float {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.YandexPayButton, 0, 0)
        // The dimension resource is the fallback when the layout sets no cornerRadius attribute.
        val defaultValue = resources.getDimension(R.dimen.button_default_corner_radius)
        return attributes.use {
            it.getDimension(R.styleable.YandexPayButton_cornerRadius, defaultValue)
        }
    }

    private fun observeCardState() {
        // Existing observers are removed first, so attaching again does not leave duplicate
        // registrations.
        releaseObservers()
        val observer = Observer<CardState> { onCardStateChanged(it) }
        cardStateObserver = observer
        getComponentsHolder().cardStateController.addObserver(observer)
    }

    private fun releaseObservers() {
        cardStateObserver?.let { getComponentsHolder().cardStateController.removeObserver(it) }
        backgroundObserver?.let { getComponentsHolder().background.removeObserver(it) }
        colorObserver?.let { getComponentsHolder().brandColor.removeObserver(it) }
    }

    private fun getBackgroundRes(): Int {
        return when (colorScheme) {
            ColorScheme.LIGHT -> R.drawable.background_shape_light
            ColorScheme.DARK -> R.drawable.background_shape_dark
            ColorScheme.BY_THEME -> R.drawable.background_shape_by_theme
        }
    }

    private fun getComponentsHolder(): ComponentsHolder = PaySdk.instance.componentsHolder

    private fun getLanguageCode(): LanguageCode = getComponentsHolder().languageCode

    private fun getSubTitleBackgroundRes(): Int {
        return when (colorScheme) {
            ColorScheme.LIGHT -> R.drawable.subtitle_background_light
            ColorScheme.DARK -> R.drawable.subtitle_background_dark
            ColorScheme.BY_THEME -> R.drawable.subtitle_background_by_theme
        }
    }

    private fun getTextColorRes(): Int {
        return when (colorScheme) {
            ColorScheme.LIGHT -> R.color.text_light
            ColorScheme.DARK -> R.color.text_dark
            ColorScheme.BY_THEME -> R.color.text_by_theme
        }
    }

    /**
     * Observers are registered before styling; facade.attach receives whatever buttonSize holds at
     * that point, which is LARGE before the first layout.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        observeCardState()
        applyBackground()
        applyTextStyles()
        facade.attach(colorScheme, buttonSize)
    }

    override fun onDetachedFromWindow() {
        // Observers are removed before the view leaves the window, because the background and
        // brand color observers are registered with observeForever and are not tied to a
        // lifecycle.
        releaseObservers()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For example, with minWidth 300 px and a width spec of 200, the layout is measured at
        // exactly 300. An UNSPECIFIED spec has size 0, so it also takes this branch.
        if (MeasureSpec.getSize(widthMeasureSpec) < minWidth) {
            // Posting defers the warning until after the measure pass.
            post { logIncorrectWidth() }
            super.onMeasure(MeasureSpec.makeMeasureSpec(minWidth, MeasureSpec.EXACTLY), heightMeasureSpec)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        buttonSize = ButtonSize.fromWidth(w)
        // Rendering waits for the next pre-draw so it runs once, after layout has settled at the
        // new width.
        doOnPreDraw {
            buttonRenderer.render(buttonSize, colorScheme, getLanguageCode())
        }
    }

    private fun onCardStateChanged(cardState: CardState) {
        this.cardState = cardState
        // A new card state replaces the observers of the last one.
        backgroundObserver?.let { getComponentsHolder().background.removeObserver(it) }
        colorObserver?.let { getComponentsHolder().brandColor.removeObserver(it) }
        // observeForever keeps these observers active until they are explicitly removed.
        backgroundObserver = Observer<Drawable> { onBackgroundChanged(it) }
            .also { getComponentsHolder().background.observeForever(it) }
        colorObserver = Observer<Int> { onColorChanged(it) }
            .also { getComponentsHolder().brandColor.observeForever(it) }
    }

    private fun onColorChanged(color: Int) {
        // The brand color is passed as an extra argument alongside the current size, scheme and
        // language.
        buttonRenderer.render(buttonSize, colorScheme, getLanguageCode(), color)
    }

    private fun onBackgroundChanged(drawable: Drawable) = Unit

    private fun logIncorrectWidth() {
        Log.w(TAG, "YandexPayButton has incorrect width. Min width must be ${PayUtils.formatDp(minWidth)} dp")
    }

    private companion object {
        private const val TAG = "YandexPayButton"

        /**
         * The facade is notified before the app callback.
         */
        private fun onClick(button: YandexPayButton, listener: OnClickListener?, view: View) {
            button.facade.click()
            listener?.onClick()
        }

        private fun onUnsetClick(view: View) {
            error("Set onClickListener with setOnClickListener(YandexPayButton.OnClickListener) before use")
        }
    }
}

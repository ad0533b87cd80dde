/*
 * Drives the pay button's views from a size, a color scheme, a language and a content state.
 * render stores the state it receives, applies the size to the content container, then branches by
 * size: SMALL shows the logo alone, while MEDIUM and LARGE choose a text, card, avatar or
 * card-plus-avatar layout from the state. Every path sets the visibility of all four views (logo,
 * non-personalized text, card number and avatar), so only the latest render decides what shows.
 * Because the state is remembered, callers can re-render for a new size or scheme without passing
 * it again.
 */
package paybutton

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import cards.CardState
import com.yandex.pay.core.ui.YandexPayButton
import databinding.PayButtonBinding
import formatting.CardNumberFormatter
import formatting.LanguageCode
import theme.LabelType
import theme.ThemeResolver
import utils.getDrawableCompat
import utils.getLabel
import utils.gone
import utils.isDarkTheme
import utils.visible

internal class PayButtonBinder(private val binding: PayButtonBinding) {

    /**
     * One formatter serves every card path, turning the card's last digits into display text and
     * picking the payment-system icon.
     */
    private val formatter = CardNumberFormatter(CardNumberFormatter.CardFormatterType.PAY_BUTTON)

    /**
     * Read from the bound root view on each use, not cached.
     */
    private val context: Context get() = binding.root.context

    /**
     * Starts empty, so a first render with no state shows the text-only layout, or the logo alone
     * at SMALL size.
     */
    private var state: ButtonState = ButtonState.EmptyState

    /**
     * Fixed schemes map directly, and BY_THEME follows the isDarkTheme check on the current
     * resources, so the same button can switch when the theme changes.
     */
    private fun isDarkTheme(colorScheme: YandexPayButton.ColorScheme): Boolean {
        return when (colorScheme) {
            YandexPayButton.ColorScheme.LIGHT -> false
            YandexPayButton.ColorScheme.DARK -> true
            YandexPayButton.ColorScheme.BY_THEME -> context.resources.isDarkTheme()
        }
    }

    fun render(
        size: ButtonSize,
        colorScheme: YandexPayButton.ColorScheme,
        languageCode: LanguageCode,
        state: ButtonState = this.state
    ) {
        // The default argument reads the stored state before this assignment, so a call without a
        // state re-renders the previous one. A state passed at SMALL size is still stored,
        // although SMALL ignores it, and it shows once the size grows.
        this.state = state

        binding.yandexpayContent.applySize(size)

        // Example: a button that is 200dp wide is SMALL and shows only the logo, even when a card
        // and an avatar are known.
        when (size) {
            ButtonSize.SMALL -> renderSmallState(colorScheme)
            ButtonSize.MEDIUM -> renderMediumState(state, colorScheme, languageCode)
            ButtonSize.LARGE -> renderLargeState(state, colorScheme, languageCode)
        }
    }

    /**
     * SMALL uses neither the content state nor the language, so only the color scheme is passed
     * in.
     */
    private fun renderSmallState(colorScheme: YandexPayButton.ColorScheme) {
        // Привязываем логотип к корню обеими связями
        binding.yandexpayLogo.updateLayoutParams<ConstraintLayout.LayoutParams> {
            t = binding.root.id
            v = binding.root.id
        }

        binding.yandexpayLogo.setImageDrawable(
            context.getDrawableCompat(resolveLogo(colorScheme))
        )

        // The other three views are hidden so that text, a card or an avatar left by a wider
        // render does not stay on screen.
        binding.yandexpayLogo.visible()
        binding.yandexpayPayNonePersonalizedText.gone()
        binding.yandexpayCardNumber.gone()
        binding.yandexpayAvatar.gone()
    }

    private fun renderMediumState(
        state: ButtonState,
        colorScheme: YandexPayButton.ColorScheme,
        languageCode: LanguageCode
    ) {
        // Привязываем логотип к корню только первой связью, вторую снимаем
        binding.yandexpayLogo.updateLayoutParams<ConstraintLayout.LayoutParams> {
            t = binding.root.id
            // Clearing v undoes the root id that SMALL sets, so a button that shrank and then grew
            // again does not keep the SMALL placement.
            v = ConstraintLayout.LayoutParams.UNSET
        }

        // MEDIUM and LARGE share the text-only, card-only and avatar-only layouts, and differ only
        // in the card-plus-avatar case.
        when (state) {
            is ButtonState.EmptyState -> renderTextOnly(colorScheme, languageCode)
            is ButtonState.OnlyCard -> renderCardOnly(state.card, colorScheme)
            is ButtonState.OnlyAvatar -> renderAvatarOnly(state.avatar, colorScheme, languageCode)
            is ButtonState.Personalized -> renderPersonalizedMedium(state, colorScheme)
        }
    }

    /**
     * At medium size a card-plus-avatar state looks like card-only: the avatar image is assigned,
     * but the avatar view stays hidden and the card number gets a G of 1.
     */
    private fun renderPersonalizedMedium(
        state: ButtonState.Personalized,
        colorScheme: YandexPayButton.ColorScheme
    ) {
        val last4 = formatter.formatCardNumber(context.resources, state.card.last4)
        // The icon variant follows the same dark-or-light mapping as the rest of the button.
        val cardDrawable = formatter.getPaymentSystemIcon(state.card.paymentSystem, isDarkTheme(colorScheme))

        binding.yandexpayCardNumber.apply {
            text = last4
            // The icon goes on the start edge, which is the left in left-to-right layouts and the
            // right in right-to-left ones, and the zero ids clear the other three sides.
            setCompoundDrawablesRelativeWithIntrinsicBounds(cardDrawable, 0, 0, 0)
            updateLayoutParams<ConstraintLayout.LayoutParams> {
                G = 1f
            }
        }

        binding.yandexpayLogo.setImageDrawable(
            context.getDrawableCompat(resolveLogo(colorScheme))
        )
        binding.yandexpayAvatar.setImageDrawable(state.avatar)

        binding.yandexpayLogo.visible()
        binding.yandexpayPayNonePersonalizedText.gone()
        binding.yandexpayCardNumber.visible()
        binding.yandexpayAvatar.gone()
    }

    private fun renderLargeState(
        state: ButtonState,
        colorScheme: YandexPayButton.ColorScheme,
        languageCode: LanguageCode,
    ) {
        // Привязываем логотип к корню только первой связью, вторую снимаем
        binding.yandexpayLogo.updateLayoutParams<ConstraintLayout.LayoutParams> {
            t = binding.root.id
            v = ConstraintLayout.LayoutParams.UNSET
        }

        when (state) {
            is ButtonState.EmptyState -> renderTextOnly(colorScheme, languageCode)
            is ButtonState.OnlyCard -> renderCardOnly(state.card, colorScheme)
            is ButtonState.OnlyAvatar -> renderAvatarOnly(state.avatar, colorScheme, languageCode)
            is ButtonState.Personalized -> renderPersonalizedLarge(state, colorScheme)
        }
    }

    /**
     * At large size the card number and the avatar both show, and G is half the value used when
     * the card stands alone.
     */
    private fun renderPersonalizedLarge(
        state: ButtonState.Personalized,
        colorScheme: YandexPayButton.ColorScheme
    ) {
        val last4 = formatter.formatCardNumber(context.resources, state.card.last4)
        val cardDrawable = formatter.getPaymentSystemIcon(state.card.paymentSystem, isDarkTheme(colorScheme))

        binding.yandexpayCardNumber.apply {
            text = last4
            setCompoundDrawablesRelativeWithIntrinsicBounds(cardDrawable, 0, 0, 0)
            updateLayoutParams<ConstraintLayout.LayoutParams> {
                G = 0.5f
            }
        }

        binding.yandexpayAvatar.setImageDrawable(state.avatar)

        binding.yandexpayLogo.setImageDrawable(
            context.getDrawableCompat(resolveLogo(colorScheme))
        )

        binding.yandexpayLogo.visible()
        binding.yandexpayPayNonePersonalizedText.gone()
        binding.yandexpayCardNumber.visible()
        binding.yandexpayAvatar.visible()
    }

    /**
     * Shared by MEDIUM and LARGE. G goes back to 1 so that the 0.5 from an earlier large
     * personalized render does not carry over.
     */
    private fun renderCardOnly(
        card: CardState,
        colorScheme: YandexPayButton.ColorScheme
    ) {
        val last4 = formatter.formatCardNumber(context.resources, card.last4)
        val cardDrawable = formatter.getPaymentSystemIcon(card.paymentSystem, isDarkTheme(colorScheme))

        binding.yandexpayCardNumber.apply {
            text = last4
            setCompoundDrawablesRelativeWithIntrinsicBounds(cardDrawable, 0, 0, 0)
            updateLayoutParams<ConstraintLayout.LayoutParams> {
                G = 1f
            }
        }

        binding.yandexpayLogo.setImageDrawable(
            context.getDrawableCompat(resolveLogo(colorScheme))
        )

        binding.yandexpayLogo.visible()
        binding.yandexpayPayNonePersonalizedText.gone()
        binding.yandexpayCardNumber.visible()
        binding.yandexpayAvatar.gone()
    }

    /**
     * The scheme's logo is drawn to the right of the non-personalized label, and the separate logo
     * view is hidden in its place.
     */
    private fun renderTextOnly(
        colorScheme: YandexPayButton.ColorScheme,
        languageCode: LanguageCode,
    ) {
        binding.yandexpayPayNonePersonalizedText.apply {
            // The qualified this is needed because inside apply, a bare context would resolve to
            // the text view's own context.
            text = this@PayButtonBinder.context.getLabel(languageCode, LabelType.NON_PERSONALIZED)
            setCompoundDrawablesWithIntrinsicBounds(0, 0, resolveLogo(colorScheme), 0)
        }

        binding.yandexpayLogo.gone()
        binding.yandexpayPayNonePersonalizedText.visible()
        binding.yandexpayCardNumber.gone()
        binding.yandexpayAvatar.gone()
    }

    /**
     * Shows the avatar-specific label next to the avatar and the standalone logo view, and hides
     * the card number.
     */
    private fun renderAvatarOnly(
        avatar: Drawable,
        colorScheme: YandexPayButton.ColorScheme,
        languageCode: LanguageCode
    ) {
        binding.yandexpayPayNonePersonalizedText.apply {
            text = this@PayButtonBinder.context.getLabel(languageCode, LabelType.WITH_AVATAR)
            // Clearing all four compound drawables removes a logo left by the text-only layout,
            // since here the logo view itself is shown.
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        binding.yandexpayAvatar.setImageDrawable(avatar)

        binding.yandexpayLogo.setImageDrawable(
            context.getDrawableCompat(resolveLogo(colorScheme))
        )

        binding.yandexpayLogo.visible()
        binding.yandexpayPayNonePersonalizedText.visible()
        binding.yandexpayCardNumber.gone()
        binding.yandexpayAvatar.visible()
    }

    private fun resolveLogo(colorScheme: YandexPayButton.ColorScheme): Int {
        context
        ThemeResolver.resolve()
        throw NullPointerException()
    }
}

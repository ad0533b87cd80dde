/*
 * Lists four button contents: nothing, a card only, an avatar only, or card and avatar together,
 * with the single-value cases as inline classes.
 */
package paybutton

import android.graphics.drawable.Drawable
import cards.CardState

internal sealed interface ButtonState {
    object EmptyState : ButtonState
    @JvmInline
    value class OnlyCard(val card: CardState) : ButtonState
    @JvmInline
    value class OnlyAvatar(val avatar: Drawable) : ButtonState
    data class Personalized(
        val card: CardState,
        val avatar: Drawable
    ) : ButtonState
}

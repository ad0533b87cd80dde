/*
 * Sorts a button into one of three sizes by its width, which is converted from pixels to dp first.
 */
package paybutton

import utils.pxToDp

enum class ButtonSize {
    SMALL,
    MEDIUM,
    LARGE;

    companion object {
        fun fromWidth(widthInPx: Int): ButtonSize {
            val widthInDp = pxToDp(widthInPx)
            return when {
                widthInDp < 240f -> SMALL
                // Both bounds are inclusive, so 240dp and 300dp give MEDIUM, while 300.5dp falls
                // through to LARGE.
                widthInDp in 240f..300f -> MEDIUM
                else -> LARGE
            }
        }
    }
}

// Stand-in for the acquiring SDK's dark-theme setting of its payment windows (billing, not served).
package vi

enum class e_2 {
    DISABLED
}

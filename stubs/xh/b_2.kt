// Stand-in for the acquiring SDK's localization source and its languages (billing, not served):
// the language of the SDK's windows, kept as given.
package xh

class b_2(val language: d_2)

enum class d_2 {
    RU
}

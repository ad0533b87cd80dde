// Stand-in for the acquiring SDK's pay-method names (billing, not served): the ones this app offers.
package zk

enum class p_2 {
    SBP,
    TinkoffPay,
    YandexPay
}

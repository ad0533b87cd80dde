// Stand-in for the acquiring SDK's Yandex Pay result (billing, not served): what the Yandex Pay
// button hands on once the buyer has chosen how to pay in Yandex Pay.
package ru.tinkoff.acquiring.yandexpay

sealed class AcqYandexPayResult {
    class Success : AcqYandexPayResult()
}

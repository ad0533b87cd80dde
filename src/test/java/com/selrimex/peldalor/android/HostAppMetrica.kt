package com.selrimex.peldalor.android

import com.yandex.metrica.YandexMetrica
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** AppMetrica sends its events to its servers; here the host keeps the names reported instead. */
@Implements(YandexMetrica::class)
class HostAppMetrica {
    companion object {
        val events = mutableListOf<String>()

        @JvmStatic
        @Implementation
        fun reportEvent(eventName: String) {
            events += eventName
        }
    }
}

package com.selrimex.peldalor.android

import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.profile.UserProfile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** AppMetrica sends its events and profiles to its servers; here the host keeps what is reported instead. */
@Implements(YandexMetrica::class)
class HostAppMetrica {
    companion object {
        val events = mutableListOf<String>()

        @JvmStatic
        @Implementation
        fun reportEvent(eventName: String) {
            events += eventName
        }

        val profiles = mutableListOf<UserProfile>()

        @JvmStatic
        @Implementation
        fun reportUserProfile(profile: UserProfile) {
            profiles += profile
        }
    }
}

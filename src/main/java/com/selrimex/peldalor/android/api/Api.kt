package com.selrimex.peldalor.android.api

import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.core.Parameters
import java.util.Collections

/**
 * The site's app endpoints. The base URL is the site unless the system property `site.url`
 * points the app at another host.
 */
object Api {
    val requestsInProgress: MutableCollection<ApiRequest> =
        Collections.synchronizedList(mutableListOf())

    private val baseUrl: String
        get() = System.getProperty("site.url") ?: "https://m.shop.example/"

    class Site(private val method: METHOD) {
        /** A path below the site root; "" is the root itself. */
        class METHOD(val path: String)

        fun postRequest(params: Parameters = emptyList()) =
            ApiRequest(Method.POST, baseUrl + method.path, params)
    }
}

/*
 * Extensions that fade views with ViewPropertyAnimator and pull one value out of a WebView cookie
 * string. Visibility changes at the start of a fade-in and at the end of a fade-out. This lets a
 * faded-out view stop taking layout space and a faded-in view appear before its alpha rises.
 */
package com.selrimex.peldalor.android.helpers

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.webkit.CookieManager

fun View.fadeIn(duration: Long = Const.FADE_IN_DELAY) {
    // Alpha is not reset first, so a view already at alpha 1 simply becomes visible.
    animate()
        .setDuration(duration)
        .alpha(1f)
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                visibility = View.VISIBLE
            }
        })
}

fun View.fadeOut(duration: Long = Const.FADE_OUT_DELAY, delay: Long = Const.DEFAULT_DELAY) {
    // With the defaults, the view turns GONE 0 + 400 ms after the call.
    this.animate()
        .setDuration(duration)
        .setStartDelay(delay)
        .alpha(0f)
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                visibility = View.GONE
            }
        })
}

fun CookieManager.getCookieItem(
    url: String,
    key: String,
): String? {
    return try {
        // Cookies come as "a=1; token=xyz". For key "token", the first entry containing it is "
        // token=xyz", and the text after its first '=' gives "xyz". The match is by substring, so
        // key "id" also matches "sid=…". A null cookie, no matching entry, a missing '=' or an
        // empty value all end in null.
        val cookie = getCookie(url)
        val cookieItem = cookie.split(";").first {
            it.contains(key)
        }.split('=')[1]
        if (cookieItem.isEmpty()) throw Exception("Can't find cookie value")
        else cookieItem
    } catch (e: Exception) {
        null
    }
}

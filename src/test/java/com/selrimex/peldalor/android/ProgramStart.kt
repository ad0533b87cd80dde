package com.selrimex.peldalor.android

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.SiteServer

/**
 * The README's start (not one of the tests): Android's part under Robolectric, with the site's
 * app endpoints played by the stand-in server on 127.0.0.1. The App is created,
 * MainActivity is launched as the launcher does; the splash video reports ready, the user allows
 * the permissions asked for, the site's page reports loaded; each step prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class ProgramStart {
    @Test
    fun start() {
        val site = SiteServer()
        System.setProperty("site.url", site.url())
        println("== the site's app endpoints stand in at ${site.url()}")
        AndroidHost.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("== ${activity.application.javaClass.name} created, ${activity.javaClass.simpleName} resumed: splash")
        print(activity.window.decorView)

        shadowOf(activity.loadScreen.videoLogo).onPreparedListener.onPrepared(null)
        shadowOf(activity).lastRequestedPermission?.let {
            println("== permissions asked: ${it.requestedPermissions.joinToString()}; allowed")
        }
        AndroidHost.allowRequestedPermissions(activity)

        val webView = activity.mainScreen.webView
        val url = shadowOf(webView).lastLoadedUrl
        println("== the WebView loads $url; the page reports loaded")
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        AndroidHost.idle()
        print(activity.window.decorView)
        site.close()
        System.clearProperty("site.url")
    }

    private fun print(view: View, depth: Int = 0) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else ""
        val what = when (view) {
            is WebView -> "url=${shadowOf(view).lastLoadedUrl}"
            is TextView -> "\"${view.text}\""
            else -> ""
        }
        if (id.isNotEmpty() || what.isNotEmpty()) {
            println("  ".repeat(depth) + "${view.javaClass.simpleName} $id $what".trimEnd())
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) print(view.getChildAt(i), depth + 1)
        }
    }
}

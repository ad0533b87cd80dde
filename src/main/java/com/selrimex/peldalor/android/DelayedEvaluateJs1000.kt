package com.selrimex.peldalor.android

import kotlinx.coroutines.delay

/**
 * Выполнить скрипт в WebView через секунду
 */
class DelayedEvaluateJs1000(
	private val activity: MainActivity,
	private val js: String
)  {
	/**
	 * Must run on the main dispatcher; cancelling during the one-second delay means the script
	 * never runs.
	 */
	suspend fun run()
	{
		delay(1000)
		activity.mainScreen.webView.evaluateJavascript(js, null)
	}
}

package com.selrimex.peldalor.android

import kotlinx.coroutines.delay

/**
 * Выполнить скрипт в WebView через 2 секунды
 */
class DelayedEvaluateJs2000(
	private val activity: MainActivity,
	private val js: String
)  {
	/**
	 * Must run on the main dispatcher, since evaluateJavascript needs the UI thread; cancelling
	 * during the delay skips the script.
	 */
	suspend fun run()
	{
		delay(2000)
		activity.mainScreen.webView.evaluateJavascript(js, null)
	}
}

package com.selrimex.peldalor.android

import kotlinx.coroutines.delay

/**
 * Через секунду запросить у страницы телефон клиента
 */
class DelayedGetClientPhone(private val activity: MainActivity)  {
	/**
	 * Must run on the main dispatcher; the page replies by calling JsInterface.getClientPhone, and
	 * the null result callback ignores any return value.
	 */
	suspend fun run()
	{
		delay(1000)
		activity.mainScreen.webView.evaluateJavascript("NativeInterface.getClientPhone(window.clientPhone)", null)
	}
}

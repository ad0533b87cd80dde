package com.selrimex.peldalor.android

// Проверка подключения к интернету в UI-потоке
class CheckInternetConnectionRunnable(

	private val activity: MainActivity

)  : Runnable
{
	// Runs on the UI thread because it is posted through runOnUiThread.
	override fun run()
	{
		// Запросить состояние
		activity.checkInternetConnection()
	}
}

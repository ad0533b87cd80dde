/*
 * Timer task that moves to the UI thread before asking the activity to check the internet
 * connection.
 */
package com.selrimex.peldalor.android

import java.util.TimerTask

class ScheduledNetworkCheckTask(

	private val activity: MainActivity

)  : TimerTask()
{
	// Планировщик
	override fun run()
	{
		activity.runOnUiThread(CheckInternetConnectionRunnable(activity))
	}
}

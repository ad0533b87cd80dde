/*
 * Runnable that makes the activity show its network error state when run.
 */
package com.selrimex.peldalor.android

class PageLoadStoppedRunnable(

	private val activity: MainActivity

)  : Runnable
{
	override fun run()
	{
		activity.showErrorNetwork()
	}
}

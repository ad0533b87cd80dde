/*
 * Declares the token and topic operations of a push provider; CloudMessagingManager implements it
 * with Firebase.
 */
package com.selrimex.peldalor.android.push

import android.content.Context

interface MessagingManager {
    fun getNewToken(context: Context, successListener: (String) -> Unit)
    fun deleteToken(context: Context)
    fun subscribeToTopic(context: Context, topic: String)
}

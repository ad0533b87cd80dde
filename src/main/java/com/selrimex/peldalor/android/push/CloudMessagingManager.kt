/*
 * Wraps Firebase Cloud Messaging behind MessagingManager. Every call first initializes the default
 * FirebaseApp from the given context and then fetches the FirebaseMessaging instance, so callers
 * need no separate setup step. Token retrieval is asynchronous: the caller's listener runs only on
 * success, while failure, completion and cancellation are only logged.
 */
package com.selrimex.peldalor.android.push

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import logging.Logger

object CloudMessagingManager : MessagingManager {

    private fun getMessagingService(context: Context): FirebaseMessaging{
        FirebaseApp.initializeApp(context)
        return FirebaseMessaging.getInstance()
    }

    override fun deleteToken(context: Context){
        getMessagingService(context).deleteToken()
    }

    /**
     * A failed or cancelled task never calls successListener, so the caller gets no signal then;
     * result!! throws if the task succeeds with a null token.
     */
    override fun getNewToken(context: Context, successListener: (String) -> Unit){
        getMessagingService(context).token
            .addOnSuccessListener { result ->
                successListener(result!!)
                Logger.tag("TOKEN_MANAGER")
                Logger.log("Attempt to get new token was success")
            }
            .addOnFailureListener {
                Logger.tag("TOKEN_MANAGER")
                Logger.log("Attempt to get new token was failure")
            }
            .addOnCompleteListener {
                Logger.tag("TOKEN_MANAGER")
                Logger.log("Attempt to get new token was complete")
            }
            .addOnCanceledListener {
                Logger.tag("TOKEN_MANAGER")
                Logger.log("Attempt to get new token was canceled")
            }
    }

    override fun subscribeToTopic(context: Context, topic: String){
        // The returned Task is not observed, so the outcome of the subscription is unknown to the
        // caller.
        getMessagingService(context).subscribeToTopic(topic)
    }
}

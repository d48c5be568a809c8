package com.quavaren.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.quavaren.push.model.Message

/**
 * Hands pushes and new registration tokens from Firebase Cloud Messaging to Jacapush.
 */
class PushMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        // A push without a numeric id gets -1, which EventWorker treats as no id to report.
        val message = Message(data["id"]?.toIntOrNull() ?: -1, data["body"], data["link_url"], data["media_url"])
        Jacapush.getInstance().onMessageReceived(this, message)
    }

    override fun onNewToken(token: String) {
        Jacapush.getInstance().registerDevice(this, token)
    }
}

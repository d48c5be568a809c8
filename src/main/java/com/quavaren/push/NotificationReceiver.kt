/*
 * Turns a tap on a push notification back into its Message. create builds an explicit intent to
 * this receiver that carries the Message as a Parcelable extra, and onReceive reads that extra and
 * passes it to the Jacapush instance's onNotificationClicked.
 */
package com.quavaren.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.quavaren.push.model.Message

/**
 * Receives the tap on a push notification.
 */
class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without the extra gives null, so nothing is called.
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<Message>(Jacapush.EXTRA_PUSH_MESSAGE)
            ?.let { Jacapush.getInstance().onNotificationClicked(context, it) }
    }

    companion object {
        @JvmStatic
        fun create(context: Context, message: Message): Intent =
            Intent(context, NotificationReceiver::class.java)
                .putExtra(Jacapush.EXTRA_PUSH_MESSAGE, message)
    }
}

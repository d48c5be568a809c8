/*
 * Flattens a device's subscription list into WorkManager Data and back, so it can travel as worker
 * input. It stores a count plus indexed keys for each entry.
 */
package com.quavaren.push.model

import androidx.work.Data
import com.squareup.moshi.Json

// Both a request model for updating subscriptions
// And the object it is transformed into temporarily, before passing it to the worker
data class SubscriptionUpdate(
    @Json(name="device_id") val deviceId: String,
    val subscriptions: List<Subscription>
) {
    fun toWorkData(): Data = Data.Builder()
        .putString("DEVICE_ID", deviceId)
        .putInt("COUNT", subscriptions.size)
        .apply {
            // For two subscriptions this writes COUNT=2 plus TOPIC_ID_0, SUBSCRIBED_0, TOPIC_ID_1
            // and SUBSCRIBED_1.
            subscriptions.forEachIndexed { index, subscription ->
                putInt("TOPIC_ID_$index", subscription.topicId)
                putBoolean("SUBSCRIBED_$index", subscription.isSubscribed)
            }
        }.build()

    companion object {
        fun fromWorkData(data: Data) : SubscriptionUpdate  {
            // Without COUNT the list comes back empty, and a missing indexed entry reads as topic
            // 0, unsubscribed.
            val count = data.getInt("COUNT", 0)
            val deviceId = data.getString("DEVICE_ID") ?: ""
            val list = (0 until count).map { Subscription(
                data.getInt("TOPIC_ID_$it", 0),
                data.getBoolean("SUBSCRIBED_$it", false))
            }
            return SubscriptionUpdate(deviceId, list)
        }
    }
}

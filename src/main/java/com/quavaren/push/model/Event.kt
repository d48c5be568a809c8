/*
 * An event report for one message on one device. The companion factories fix event_type to
 * "receive" or "click", which are the two types the tests look for.
 */
package com.quavaren.push.model

import com.squareup.moshi.Json

data class Event(
    @Json(name = "message_id") val messageId: Int,
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "event_type") val type: String
) {
    companion object {
        @JvmStatic
        fun newReceived(messageId: Int, deviceId: String) = Event(messageId, deviceId, "receive")

        @JvmStatic
        fun newClicked(messageId: Int, deviceId: String) = Event(messageId, deviceId, "click")
    }
}

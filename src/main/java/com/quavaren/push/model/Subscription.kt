/*
 * One topic's wanted subscription state, named topic_id and subscribed in JSON.
 */
package com.quavaren.push.model

import com.squareup.moshi.Json

data class Subscription(
    @Json(name = "topic_id") val topicId: Int,
    @Json(name = "subscribed") val isSubscribed: Boolean
)

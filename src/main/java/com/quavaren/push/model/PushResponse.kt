/*
 * The server's reply to each post: a success flag and an optional message text.
 */
package com.quavaren.push.model

import com.squareup.moshi.Json

data class PushResponse(
    @Json(name = "success") val isSuccess: Boolean,
    val message: String?
)

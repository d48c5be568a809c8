/*
 * The body posted to register a device, with each property written under its snake_case @Json
 * name; only versionName may be null.
 */
package com.quavaren.push.model

import com.squareup.moshi.Json

data class DeviceRegistration(
    @Json(name = "package_name") val packageName: String,
    @Json(name = "version_name") val versionName: String?,
    @Json(name = "device_token") val deviceToken: String,
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "device_type") val deviceType: String
)

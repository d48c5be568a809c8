/*
 * Declares the push server's HTTP calls for Retrofit. Topics are fetched by package name and
 * device id as query parameters, while subscription changes, device registrations and events are
 * posted as JSON bodies. Each method returns a Call, so the caller decides whether to run it
 * synchronously or to enqueue it.
 */
package com.quavaren.push

import com.quavaren.push.model.DeviceRegistration
import com.quavaren.push.model.Event
import com.quavaren.push.model.PushResponse
import com.quavaren.push.model.SubscriptionUpdate
import com.quavaren.push.model.TopicList
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface PushApi {

    @GET("topics")
    fun getTopics(@Query("package_name") packageName: String, @Query("device_id") deviceId: String): Call<TopicList>

    @POST("subscriptions")
    fun updateSubscriptions(@Body subscriptionUpdate: SubscriptionUpdate): Call<PushResponse>

    @POST("devices")
    fun registerDevice(@Body registration: DeviceRegistration): Call<PushResponse>

    @POST("events")
    fun logEvent(@Body event: Event): Call<PushResponse>
}

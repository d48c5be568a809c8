/*
 * Background job that hands a device token from its input to Jacapush for registration, along with
 * the attempt count. dataForToken builds the matching input.
 */
package com.quavaren.push

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

class RegisterDeviceWorker(context : Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {

    override fun doWork(): Result {
        // A missing token ends in success with no call made.
        return inputData.getString("TOKEN")
            ?.let { Jacapush.getInstance().callRegisterDevice(it, runAttemptCount) }
            ?: Result.success()
    }

    companion object {
        @JvmStatic
        fun dataForToken(token: String): Data = Data.Builder()
            .putString("TOKEN", token)
            .build()
    }
}

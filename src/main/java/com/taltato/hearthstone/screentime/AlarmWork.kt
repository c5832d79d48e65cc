/*
 * A WorkManager worker that, when run, asks four screen-time content providers in turn to refresh
 * by calling the same method name on each authority, then reports success.
 */
package com.taltato.hearthstone.screentime

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

class AlarmWork(
    private val appContext: Context,
    workerParameters: WorkerParameters
) : Worker(appContext, workerParameters) {

    companion object {
    }

    /**
     * Success is returned whatever the providers answer; an exception from any call ends doWork
     * before the remaining calls run.
     */
    override fun doWork(): ListenableWorker.Result {
        updateDateProviders()
        return ListenableWorker.Result.success()
    }

    /**
     * The calls run one after another in this order, each with an empty arg and null extras, and
     * every returned Bundle is discarded.
     */
    private fun updateDateProviders(){
        appContext.contentResolver.call(
            "com.taltato.hearthstone.authority.SCREEN_TIME",
            "date_provider_update_method",
            "",
            null
        )
        appContext.contentResolver.call(
            "com.taltato.hearthstone.authority.SCREEN_TIME_2_1_DURATION",
            "date_provider_update_method",
            "",
            null
        )
        appContext.contentResolver.call(
            "com.taltato.hearthstone.authority.SCREEN_TIME_2_1_SHAPE",
            "date_provider_update_method",
            "",
            null
        )
        appContext.contentResolver.call(
            "com.taltato.hearthstone.authority.SCREEN_TIME_1_1_EXPRESSION",
            "date_provider_update_method",
            "",
            null
        )
    }
}

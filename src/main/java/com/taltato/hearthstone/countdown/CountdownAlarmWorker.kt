/*
 * Runs as a background WorkManager job that posts a countdown reminder notification. It reads a
 * widget id from the input data and loads the matching countdown from CountdownRepo. If that
 * countdown exists and CountdownUtil.shouldRemind accepts it, the job picks a hint from the days
 * left: 7, 3 or 0 days get a hint, and any other count posts nothing. Before each notification it
 * makes sure the notification channel group and channel exist. The job reports success in every
 * case.
 */
package com.taltato.hearthstone.countdown

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.graphics.drawable.Icon
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.taltato.hearthstone.R
import com.taltato.hearthstone.countdown.bean.CountdownData
import com.taltato.hearthstone.countdown.database.CountdownRepo
import kotlinx.coroutines.flow.first
import widget.settings.NtWidgetLog
import app.countdown.util.CountdownUtil

class CountdownAlarmWorker(
    private val appContext: Context,
    private val workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        /**
         * The builder posts on this same id, so it must match the channel created in
         * ensureNotificationChannel.
         */
        private const val NOTIFICATION_CHANNEL_ID = "channel_id"
        private const val NOTIFICATION_CHANNEL_GROUP_ID = "countdown_group"
    }

    /**
     * buildNotification indexes this list with countdown.shape, so shape 0 gives the first
     * drawable and shape 11 gives the twelfth; the list order maps shape values to large icons.
     */
    private val shapeDrawableIds = listOf(
        R.drawable.countdown_notification_shape_first,
        R.drawable.countdown_notification_shape_second,
        R.drawable.countdown_notification_shape_third,
        R.drawable.countdown_notification_shape_fourth,
        R.drawable.countdown_notification_shape_fifth,
        R.drawable.countdown_notification_shape_sixth,
        R.drawable.countdown_notification_shape_seventh,
        R.drawable.countdown_notification_shape_eight,
        R.drawable.countdown_notification_shape_ninth,
        R.drawable.countdown_notification_shape_tenth,
        R.drawable.countdown_notification_shape_eleventh,
        R.drawable.countdown_notification_shape_twelfth,
    )

    override suspend fun doWork(): Result {
        // This is -1 when the input has no "widget_id", and -1 is then passed to the lookup.
        val widgetId = workerParams.inputData.getInt("widget_id", -1)
        // first() waits for one emission from the flow; a null value means no countdown is stored
        // under this id.
        val countdown = CountdownRepo.getCountdownById(appContext, widgetId).first()
        if (countdown != null) {
            NtWidgetLog.info("CountdownAlarmWorker", "receive doWork: widgetId = ${widgetId}, countdown: $countdown")
            if (CountdownUtil.shouldRemind(appContext, countdown)) {
                showReminder(countdown)
            }
        }
        // Success is returned whether or not a reminder was shown, including when the countdown is
        // missing.
        return Result.success()
    }

    private fun showReminder(countdown: CountdownData) {
        // A day count other than 7, 3 or 0 returns here, before any channel work.
        val hint = getHintText(countdown) ?: return
        ensureNotificationChannel()

        val notification: Notification = buildNotification(countdown, hint)
        // The widget id is used as the notification id, so a later reminder for the same countdown
        // replaces an earlier one that is still showing; for example, the 3-day hint replaces the
        // 7-day one.
        NotificationManagerCompat.from(appContext).notify(countdown.widgetId, notification)
    }

    private fun ensureNotificationChannel() {
        val notificationManager = appContext.getSystemService(NotificationManager::class.java)
        val groups: MutableList<NotificationChannelGroup> =
            notificationManager.notificationChannelGroups
        // The group is created first so that the channel can join it further down.
        if (!groups.any { it.id == NOTIFICATION_CHANNEL_GROUP_ID }) {
            val group =
                NotificationChannelGroup(NOTIFICATION_CHANNEL_GROUP_ID, "Countdown notification")
            notificationManager.createNotificationChannelGroup(group)
        }
        // The channel is created only when it is absent, so later runs reuse the existing channel.
        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Reminder",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = "countdown_notification_builder"
            channel.group = NOTIFICATION_CHANNEL_GROUP_ID
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(countdown: CountdownData, description: String): Notification {
        return NotificationCompat
            .Builder(appContext, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(countdown.eventName)
            .setContentText(description)
            .setLargeIcon(Icon.createWithResource(appContext, shapeDrawableIds[countdown.shape]))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build()
    }

    private fun getHintText(countdown: CountdownData): String? {
        // For example, 7 days left gives the 7-day hint, while 5 days left logs an error and
        // returns null, so showReminder posts nothing.
        return when (countdown.daysUntilEvent()) {
            7 -> appContext.getString(R.string.countdown_hint_in_7_days)
            3 -> appContext.getString(R.string.countdown_hint_in_3_days)
            0 -> appContext.getString(R.string.countdown_hint_today)
            else -> {
                NtWidgetLog.error("CountdownAlarmWorker", "Notification not in reminder range: $countdown")
                null
            }
        }
    }
}

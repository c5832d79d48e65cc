/*
 * Reads the widget id, event id, action type and event type from the intent extras, starts one
 * external screen and then finishes at once. Action 1 opens the calendar at the current time,
 * action 2 opens a single contact or calendar event, action 3 opens the contacts list, and any
 * other value starts nothing. The event type is mapped to a source type, which picks the content
 * URI and whether a fallback intent exists. Every launch goes through startIntentWithFallback.
 */
package com.taltato.hearthstone.date.ui

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.provider.ContactsContract
import androidx.appcompat.app.AppCompatActivity
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger

class TransferActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "TransferActivity"

    }

    private var widgetId = -1
    private var eventId: Long = -1
    private var actionType: Int = -1
    private var eventType: Int = -1
    private var sourceType: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.date_transfer)

        widgetId = intent.getIntExtra("widgetId", -1)
        eventId = intent.getLongExtra("eventId", -1)
        actionType = intent.getIntExtra("actionType", -1)
        eventType = intent.getIntExtra("eventType", -1)
        sourceType = mapEventType(eventType)

        when (actionType) {
            1 -> openCalendarTime()
            // The default -1 means the extra was absent, so nothing is opened.
            2 -> { if (eventId != -1L)  { openEventPage(eventId, eventType) } }
            3 -> openContacts()
        }
        finish()
    }


    /**
     * For example, eventType 102 maps to 2, 211 maps to 1, and any unlisted value maps to -1, so
     * openEventPage builds no URI for it.
     */
    private fun mapEventType(eventType: Int): Int {
        // sourceType: 1 = contacts, 2 = calendar event
        return when (eventType) {
            101, 102, 103,
            104, 105 -> 2
            201, 202,
            211, 212 -> 1
            else -> -1
        }
    }

    private fun openContacts() {
        val openContactsIntent = Intent(Intent.ACTION_VIEW).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            setData(ContactsContract.Contacts.CONTENT_URI)
        }
        startIntentWithFallback(openContactsIntent, null)
    }

    private fun openEventPage(eventId: Long, type: Int) {
        CardLabLogger.debugTagged(TAG, "jumpEventPage , eventId:$eventId, type:$type")
        // The id becomes the last path segment, so id 42 gives the Events URI ending in /42.
        val eventUri: Uri? = when (sourceType) {
            1 -> ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, eventId)
            2 -> ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
            else -> null
        }
        eventUri?.let {
            val primary: Intent?
            val fallback: Intent?
            if (sourceType == 2) {
                primary = Intent(Intent.ACTION_VIEW).setData(it)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    primary.setPackage("com.google.android.calendar")
                fallback = Intent(Intent.ACTION_VIEW)
                    .setData(it)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } else {
                primary = Intent(Intent.ACTION_VIEW)
                    .setData(it)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                fallback = null
            }
            startIntentWithFallback(primary, fallback)
        }
    }


    private fun openCalendarTime() {
        val now = System.currentTimeMillis()
        val builder = CalendarContract.CONTENT_URI.buildUpon()
            .appendPath("time")
        val uri = ContentUris.appendId(builder, now).build()
        val openCalendar = Intent(Intent.ACTION_VIEW)
            .setData(uri)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startIntentWithFallback(openCalendar, null)
    }

    private fun startIntentWithFallback(primary: Intent, fallback: Intent?) {
        // runCatching catches any exception thrown by startActivity, so a missing handler is only
        // logged and does not crash the activity.
        val result = runCatching { startActivity(primary) }
        if (result.isFailure) {
            CardLabLogger.debugTagged(TAG, "widgetId:$widgetId, ${primary.data} open failed ")
            // The retry passes a null fallback, so there is at most one retry.
            fallback?.let { startIntentWithFallback(it, null)  }
        }
    }
}

package com.taltato.hearthstone

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Event
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * The phone's calendar and contacts providers, serving the rows a test puts in; calendar instances
 * are filtered and sorted by the query's selection and order, as the real provider does.
 */
class FakeEventsProvider : ContentProvider() {
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val rows = if (uri.authority == CalendarContract.AUTHORITY) calendar else contacts
        if (uri.pathSegments.firstOrNull() == "instances") return SQLiteDatabase.create(null).run {
            execSQL(rows.flatMap { it.keys }.distinct().joinToString(prefix = "CREATE TABLE t (", postfix = ")") { "\"$it\" NUMERIC" })
            rows.forEach { row -> insert("t", null, ContentValues().apply { row.forEach { (k, v) -> put(k, v?.toString()) } }) }
            query("t", projection, selection, args, null, null, sort)
        }
        return MatrixCursor(projection).apply { rows.forEach { row -> addRow(projection!!.map { row[it] }) } }
    }
    override fun onCreate() = true
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0

    companion object {
        val calendar = ArrayList<Map<String, Any?>>()
        val contacts = ArrayList<Map<String, Any?>>()
        val todayUtc get() = LocalDate.now().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

        fun event(id: Long, title: String, owner: String = "me@example.com", start: Long = todayUtc) = mapOf(
            Events._ID to id, Events.TITLE to title,
            Events.DTSTART to start, Events.DTEND to start + 86_400_000, Events.OWNER_ACCOUNT to owner
        )

        fun birthday(rawId: Long, name: String) = mapOf(
            ContactsContract.Data.RAW_CONTACT_ID to rawId, Event.START_DATE to "-" + LocalDate.now().toString().substring(4),
            Event.TYPE to Event.TYPE_BIRTHDAY, ContactsContract.Contacts.DISPLAY_NAME to name
        )
    }
}

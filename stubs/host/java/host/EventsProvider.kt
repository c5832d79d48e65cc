/*
 * Stand-in for the phone's calendar and contacts providers (com.android.calendar, com.android.contacts):
 * serves the rows put in [calendar] and [contacts]. Calendar instances (instances/when/<begin>/<end>) are
 * made from the events in that window, as the real provider expands them, then filtered and sorted by the
 * query's selection and order.
 */
package host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Instances
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Event
import java.time.LocalDate
import java.time.ZoneOffset
import org.robolectric.Robolectric

class EventsProvider : ContentProvider() {
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val rows = if (uri.authority == CalendarContract.AUTHORITY) calendar.toList() else contacts.toList()
        if (uri.pathSegments.firstOrNull() == "instances") return SQLiteDatabase.create(null).run {
            val window = uri.pathSegments.takeLast(2).map { it.toLong() }
            val instances = rows.map { instance(it) }.filter { (it[Instances.BEGIN] as Long) < window[1] && (it[Instances.END] as Long) > window[0] }
            execSQL((instances.flatMap { it.keys } + Instances.BEGIN).distinct().joinToString(prefix = "CREATE TABLE t (", postfix = ")") { "\"$it\" NUMERIC" })
            instances.forEach { row -> insert("t", null, ContentValues().apply { row.forEach { (k, v) -> put(k, v?.toString()) } }) }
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

        /** Puts the calendar and contacts providers in place, serving [calendar] and [contacts]. */
        fun install() {
            Robolectric.setupContentProvider(EventsProvider::class.java, CalendarContract.AUTHORITY)
            Robolectric.setupContentProvider(EventsProvider::class.java, ContactsContract.AUTHORITY)
        }

        /** An event row as an instance of it: its id, begin and end, visible unless it says otherwise. */
        private fun instance(row: Map<String, Any?>): Map<String, Any?> = mapOf(
            Instances.EVENT_ID to row[Events._ID], Instances.BEGIN to row[Events.DTSTART], Instances.END to row[Events.DTEND],
            Instances.VISIBLE to 1, Instances.ALL_DAY to 0, Instances.EVENT_LOCATION to null
        ) + row.filterValues { it != null }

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

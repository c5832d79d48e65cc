/*
 * Gathers dated events from the device calendar and from contact events, and merges them into one
 * list ordered by priority. obtainDateEvents is the entry point. It checks READ_CALENDAR and
 * READ_CONTACTS on the context it is given and queries only the providers it may read. Calendar
 * rows are classified by owner account and title keywords. Contact rows are classified by their
 * event type. Birthday and anniversary style dates are moved onto the current year when they match
 * dateRegex, and the merged list is then deduplicated, stripped of empty descriptions and sorted
 * by priority.
 */
package app.calendar3

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract
import android.provider.ContactsContract
import app.calendar2.DateCalendarEventInfo
import app.calendar2.DateContactEventInfo
import app.calendar2.DateEventInfo
import app.priority.DateHelper
import com.taltato.hearthstone.R
import com.taltato.hearthstone.base.onlineconfig.OnLineConfigUtils
import com.taltato.hearthstone.common.ContactLabelReader
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.hasPermission
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CalendarDataManager(private val context: Context) {
    private val mContentResolver: ContentResolver = context.contentResolver
    /**
     * Uses the device default time zone and is shared by both fetch methods, both for timed
     * calendar events and for working out the current year.
     */
    private val mSimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")

    /**
     * True when str contains any entry of the list, with both sides upper-cased. A null or empty
     * list gives false. For example, the title "Mom's BIRTHDAY" with the list ["birthday"] gives
     * true.
     */
    private fun List<String>?.containsIgnoreCase(str: String): Boolean {
        return this?.any { s -> str.uppercase().contains(s.uppercase()) } ?: false
    }

    /**
     * Read from online config on every access, so obtainCalendarEvents copies it once into a local
     * value per call.
     */
    private val dateWhiteEventListInCalendar: List<String>?
        get() = OnLineConfigUtils.getDateWhiteEventListInCalendar()


    /**
     * Re-read from resources on each access, so the calendar fetch caches this and birthdayStrings
     * in local variables.
     */
    private val anniversaryStrings: List<String>?
        get() = ContactLabelReader.getLocalizedStrings(context, R.string.date_contacts_text_anniversary)

    private val birthdayStrings: List<String>?
        get() = ContactLabelReader.getLocalizedStrings(context, R.string.date_contacts_text_birthday)


    /**
     * Get Calendar events from local calendar
     */
    @SuppressLint("Range")
    private fun obtainCalendarEvents(): List<DateCalendarEventInfo> {
        CardLabLogger.infoTagged("CalendarDataManager", "obtainEventFromCalendar")

        val eventList = mutableListOf<DateCalendarEventInfo>()
        val holidayList = mutableListOf<DateCalendarEventInfo>()
        // For all-day events DTSTART and DTEND are formatted in UTC, not the device zone, because
        // the calendar provider stores all-day events at UTC midnight. A local zone west of UTC
        // would show them a day early. Timed events use the device zone.
        val utcSimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        val projection = arrayOf(
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.ACCOUNT_NAME,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.ACCOUNT_TYPE,
            CalendarContract.Calendars._ID,
            CalendarContract.Events.OWNER_ACCOUNT,
            CalendarContract.Events.ALL_DAY
        )

        // Both filters stay null until a row first reaches their branch, so each is loaded at most
        // once per call, and not at all if every row is a holiday.
        var cursor: Cursor? = null
        var filterBirthday: List<String>? = null
        var filterAnniversary: List<String>? = null
        val wishList = dateWhiteEventListInCalendar

        try {
            cursor = context.contentResolver.query(
                CalendarContract.Events.CONTENT_URI,
                projection,
                null,
                null,
                CalendarContract.Events.DTSTART
            )
            // The current year is the first "-" part of today's yyyy-MM-dd in the device zone, and
            // the big-day dates are rewritten onto it.
            val currentYear = mSimpleDateFormat.format(Date(System.currentTimeMillis())).run {
                val strings = this.split("-")
                strings.firstOrNull() ?: ""
            }

            // A null cursor ends the loop at once, so the method returns an empty list.
            while (cursor?.moveToNext() == true) {
                var eventTitle = ""
                var eventType: Int

                val titleIndex = cursor.getColumnIndex(CalendarContract.Events.TITLE)
                val title =
                    if (titleIndex > -1) cursor.getString(titleIndex) ?: "" else ""

                val accountNameIndex = cursor.getColumnIndex(CalendarContract.Events.ACCOUNT_NAME)
                val accountName = if (accountNameIndex > -1) cursor.getString(accountNameIndex)
                    ?: "" else ""

                val ownerAccountIndex = cursor.getColumnIndex(CalendarContract.Events.OWNER_ACCOUNT)
                val ownerAccount = if (ownerAccountIndex > -1) cursor.getString(ownerAccountIndex)
                    ?: "" else ""


                val dtStartIndex = cursor.getColumnIndex(CalendarContract.Events.DTSTART)
                val dtStart = if (dtStartIndex > -1) cursor.getString(dtStartIndex) ?: "" else ""

                val dtEndIndex = cursor.getColumnIndex(CalendarContract.Events.DTEND)
                val dtEnd = if (dtEndIndex > -1) cursor.getString(dtEndIndex) ?: "" else ""

                val idIndex = cursor.getColumnIndex(CalendarContract.Events._ID)
                val eventId = if (idIndex > -1) cursor.getLong(idIndex) else -1L

                val allDayIndex = cursor.getColumnIndex(CalendarContract.Events.ALL_DAY)
                // A missing or null ALL_DAY column counts as all-day, so such rows are formatted
                // in UTC.
                val allDay = allDayIndex <= -1 || cursor.isNull(allDayIndex) ||
                        cursor.getInt(allDayIndex) != 0
                val dayFormat = if (allDay) utcSimpleDateFormat else mSimpleDateFormat

                // Both dates are formatted before the empty-title check. A DTSTART that is not
                // numeric throws here. Because the catch sits outside the loop, that stops the
                // scan of the remaining rows, and the events already collected are still returned.
                // A missing DTEND becomes "0".
                val startDateData = kotlin.run {
                    if (dtStart.isNotEmpty()) dayFormat.format(Date(dtStart.toLong())) else "0"
                }
                val endDateData = kotlin.run {
                    if (dtEnd.isNotEmpty()) dayFormat.format(Date(dtEnd.toLong())) else "0"
                }

                if (title.isEmpty() || dtStart.isEmpty()) {
                    continue
                }
                // 102 holiday, 103 big birthday, 104 big anniversary, 105 big event, 100 none
                when {
                    (ownerAccount.contains("#holiday@group.v.calendar.google.com")) -> {
                        eventType = 102
                        eventTitle = title
                    }

                    (
                            kotlin.run {
                                // Lazily loads the birthday list on the first row that gets past
                                // the holiday branch.
                                if (filterBirthday == null) {
                                    filterBirthday = birthdayStrings
                                }
                                // Birthday matching wins over anniversary matching, because a
                                // title containing both words stops at this branch.
                                filterBirthday.containsIgnoreCase(title)
                            } && !ownerAccount.contains("#contacts@group.v.calendar.google.com")
                            ) -> {
                        eventType = 103
                        eventTitle = context.getString(R.string.date_text_big_day)
                    }

                    (
                            kotlin.run {
                                if (filterAnniversary == null) {
                                    filterAnniversary = anniversaryStrings
                                }
                                filterAnniversary.containsIgnoreCase(title)
                            } && !ownerAccount.contains("#contacts@group.v.calendar.google.com")
                            ) -> {
                        eventType = 104
                        eventTitle = context.getString(R.string.date_text_big_day)
                    }

                    (wishList?.any {
                        title.contains(it)
                    } == true && !ownerAccount.contains("#contacts@group.v.calendar.google.com")) -> {
                        eventType = 105
                        eventTitle = context.getString(R.string.date_text_big_day)
                    }

                    else -> {
                        eventType = 100
                    }
                }

                // Type 100 rows are dropped, so only holidays and big-day events are kept.
                if (eventType != 100) {
                    when (eventType) {
                        102 -> {
                            holidayList.add(
                                DateCalendarEventInfo(
                                    accountName,
                                    title,
                                    eventTitle,
                                    eventType,
                                    ownerAccount,
                                    startDateData,
                                    endDateData,
                                    eventId
                                )
                            )
                        }

                        // Start and end dates go through applyYearToDate, which rewrites only
                        // types 103 and 104 and passes 105 through unchanged.
                        103, 104, 105 -> {
                            eventList.add(
                                DateCalendarEventInfo(
                                    accountName,
                                    title,
                                    eventTitle,
                                    eventType,
                                    ownerAccount,
                                    applyYearToDate(eventType, startDateData, currentYear),
                                    applyYearToDate(eventType, endDateData, currentYear),
                                    eventId
                                )
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure, including a query exception, is only logged, and the lists gathered so
            // far are kept.
            CardLabLogger.debugTagged("CalendarDataManager", "obtainEventFromCalendar error:" + e.message)
            e.printStackTrace()
        } finally {
            cursor?.close()
        }

        // The list with non-homonymous events
        val uniqueHolidayList = holidayList
            .distinctBy {
                it.title + it.start
            }

        eventList.addAll(uniqueHolidayList)
        return eventList
    }

    /**
     * Get contact events from the contacts provider
     */
    private fun obtainContactEvents(): MutableList<DateContactEventInfo> {
        CardLabLogger.infoTagged("CalendarDataManager", "obtainContactsEvent")

        val eventList = mutableListOf<DateContactEventInfo>()


        val uri: Uri = ContactsContract.Data.CONTENT_URI

        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.CommonDataKinds.Event.START_DATE,
            ContactsContract.CommonDataKinds.Event.TYPE,
            ContactsContract.CommonDataKinds.Event.LABEL,
            ContactsContract.Contacts.DISPLAY_NAME
        )
        // Limits the Data rows to contact event entries, so START_DATE and TYPE hold event values.
        val selection = "${ContactsContract.Data.MIMETYPE} = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)

        // Any Throwable from the query is logged and turned into a null cursor, which makes the
        // method return an empty list.
        val cursor = try {
            mContentResolver.query(
                uri,
                projection,
                selection,
                selectionArgs,
                null
            )
        } catch (e: Throwable) {
            CardLabLogger.errorTagged("CalendarDataManager", " mContentResolver.query error, e.cause:" + e.cause + ",  e.message:" + e.message)
            null
        }

        // Single localized words are used here for building titles, unlike the keyword lists used
        // for matching calendar titles.
        val birthdayStr = context.resources.getString(R.string.date_contacts_text_birthday)
        val anniversaryStr = context.resources.getString(R.string.date_contacts_text_anniversary)

        val formatEvent = context.getString(R.string.date_contacts_event_desc)
        val formatCustom = context.getString(R.string.date_contacts_custom)

        try {
            while (cursor?.moveToNext() == true) {
                // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent. The
                // catch below handles it, which ends the loop and keeps the rows already added.
                val nameIndex = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)

                val name: String? = cursor.getString(nameIndex)
                val rawContactId: Long =
                    cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Data.RAW_CONTACT_ID))
                val startData: String? =
                    cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Event.START_DATE))
                val type =
                    cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Event.TYPE))

                val labelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL)
                val label: String = if (labelIndex > -1) {
                    cursor.getString(labelIndex) ?: ""
                } else {
                    ""
                }

                // 201 birthday, 202 anniversary, 211 other, 212 custom
                val eventType: Int
                val title: String
                when (type) {
                    ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY -> {
                        eventType = 201
                        // formatEvent receives the name and the event word. A null name is
                        // formatted as text, but the row is skipped below anyway.
                        title = String.format(formatEvent, name, birthdayStr)
                    }

                    ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY -> {
                        eventType = 202
                        title = String.format(formatEvent, name, anniversaryStr)
                    }

                    ContactsContract.CommonDataKinds.Event.TYPE_OTHER -> {
                        eventType = 211
                        title = String.format(formatCustom, name)
                    }

                    else -> {
                        eventType = 212
                        title = if (label.isNotEmpty()) {
                            String.format(formatCustom, name)
                        } else {
                            ""
                        }
                    }
                }

                // These checks run after the title is built, so rows lacking a name, a title or a
                // start date are skipped whatever their type.
                if (name.isNullOrEmpty()) {
                    continue
                }
                if (title.isEmpty()) {
                    continue
                }
                if (startData.isNullOrEmpty()) {
                    continue
                }

                // Only birthdays and anniversaries are moved to the current year. Other and custom
                // events keep their stored date.
                val data = when {
                    eventType == 202 || eventType == 201 -> {
                        val currentYear = mSimpleDateFormat.format(Date(System.currentTimeMillis())).run {
                            val strings = this.split("-")
                            strings.firstOrNull() ?: ""
                        }
                        val split = startData.split("-")
                        val index = split.size
                        val isDateRegex = dateRegex.matches(startData)
                        CardLabLogger.debugTagged("CalendarDataManager", " data:" + startData + ", isDateRegex:" + isDateRegex)
                        if (isDateRegex && split.size > 2 && currentYear.isNotEmpty()) {
                            // The last two "-" parts are taken, so both forms work. With current
                            // year Y, "1990-05-17" splits into three parts and becomes Y-05-17.
                            // "--05-17" splits into ["", "", "05", "17"] and also becomes Y-05-17.
                            // Text not matching dateRegex is returned unchanged.
                            currentYear + "-" + split[(index - 2)] + "-" + split[(index - 1)]
                        } else {
                            startData
                        }
                    }

                    else -> {
                        startData
                    }
                }
                val contactEventInfo = DateContactEventInfo(
                    name,
                    eventType,
                    label,
                    title,
                    data,
                    rawContactId
                )
                CardLabLogger.debugTagged(
                    "CalendarDataManager", "contacts"
                            + " eventId:" + contactEventInfo.eventId
                            + ", eventType:" + eventType
                            + ", title:" + title
                            + ", label:" + label
                            + ", contactName:" + contactEventInfo.contactName
                            + ", date:" + data
                )

                eventList.add(contactEventInfo)
            }
        } catch (e: Exception) {
            CardLabLogger.debugTagged("CalendarDataManager", "obtainContactsBirthday exception:" + e.message)
        } finally {
            cursor?.close()
        }

        return eventList
    }

    /**
     * Set the year of big birthday and anniversary event dates to the given year.
     */
    private fun applyYearToDate(eventType: Int, date: String, year: String): String {
        var resultDate: String = date
        when (eventType) {
            104 -> {
                val split = date.split("-")
                val index = split.size
                val isDateRegex = dateRegex.matches(date)
                CardLabLogger.debugTagged("CalendarDataManager", " data:" + date + ", isDateRegex:" + isDateRegex)
                if (isDateRegex && split.size > 2 && year.isNotEmpty()) {
                    resultDate = year + "-" + split[(index - 2)] + "-" + split[(index - 1)]
                }
            }

            103 -> {
                val split = date.split("-")
                val index = split.size
                val isDateRegex = dateRegex.matches(date)
                CardLabLogger.debugTagged("CalendarDataManager", " data:" + date + ", isDateRegex:" + isDateRegex)
                if (isDateRegex && split.size > 2 && year.isNotEmpty()) {
                    resultDate = year + "-" + split[(index - 2)] + "-" + split[(index - 1)]
                }
            }
        }
        return resultDate
    }

    /**
     * The context passed here is used only for the permission checks. The fetch methods use the
     * constructor's context. A missing permission leaves that source out instead of failing.
     */
    fun obtainDateEvents(context: Context): List<DateEventInfo> {
        CardLabLogger.debugTagged("CalendarDataManager", "obtainDateEvent")
        val resultList = mutableListOf<DateEventInfo>()

        val hasCalendarPermission = context.hasPermission(Manifest.permission.READ_CALENDAR)
        // Calendar entries are added first, so after the stable sort they come before contact
        // entries of equal priority.
        val calenderEventInfo = if (hasCalendarPermission) obtainCalendarEvents() else null
        calenderEventInfo?.forEach {
            resultList.add(
                DateEventInfo(
                    it.countName,
                    // source: calendar
                    2,
                    it.eventType,
                    it.label,
                    it.title,
                    it.start,
                    it.eventId,
                    DateHelper.getPriority(it.eventType)
                )
            )
        }

        val hasContactsPermission =
            context.hasPermission(Manifest.permission.READ_CONTACTS)
        if (hasContactsPermission) {
            val contactEventInfo = obtainContactEvents()
            contactEventInfo.forEach {
                resultList.add(
                    DateEventInfo(
                        it.contactName,
                        // source: contacts
                        1,
                        it.eventType,
                        it.label,
                        it.desc,
                        it.timeDate,
                        it.eventId,
                        DateHelper.getPriority(it.eventType)
                    )
                )
            }
        }

        // The key joins id, source, type and label with no separators. The first entry for each
        // key is kept, and the source keeps calendar and contact rows that share an id apart.
        val uniqueResultList: List<DateEventInfo> = resultList
            .distinctBy {
                it.eventId.toString() + it.source + it.eventType + it.label
            }

        // Entries with an empty desc are dropped after deduplication, so one of them can still
        // have taken a key first and hidden a later entry with the same key.
        val newList = uniqueResultList.filter { it.desc.isNotEmpty() }

        // sortedWith is stable, so entries of equal priority keep their insertion order.
        return newList.sortedWith(EventComparator())
    }

    class EventComparator : Comparator<DateEventInfo> {
        override fun compare(o1: DateEventInfo, o2: DateEventInfo): Int {
            // Sorts by ascending priority value, so lower numbers come first.
            return compareValues(o1.priority, o2.priority)
        }
    }

    companion object {
        /**
         * Accepts a full yyyy-MM-dd date or a --MM-dd date that has no year. Both applyYearToDate
         * and the contact path need a match before they rewrite the year.
         */
        private val dateRegex = Regex("^(?:(\\d{4}-\\d{2}-\\d{2})|(--\\d{2}-\\d{2}))$")
    }
}

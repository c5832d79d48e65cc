package com.taltato.hearthstone.countdown.bean

import android.os.Parcel
import android.os.Parcelable
import app.util.DateHelpers
import com.google.gson.annotations.SerializedName
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date

/**
 * Serialized by Gson under the given names and sent through a Parcel. The shape field holds a
 * CountdownShape ordinal, not a name.
 */
data class CountdownData(
    var id: Int? = null,
    @SerializedName("widgetId")
    var  widgetId: Int,                 // widgetId value for every appWidget
    @SerializedName("createDate")
    var createDate: Long = Date().time, // the date of created
    @SerializedName("eventName")
    var eventName: String = "",         // the event saved by user
    @SerializedName("date")
    var date: Long = Date().time,       // selected time by user for special event.
    @SerializedName("formats")
    var formats: Int = CountdownFormat.Days.value,        // time display in the interface, by default, it start with day unit.
    @SerializedName("recurring")
    var  recurring: Int = CountdownRecurring.Never.value, // when event countdown come to zero, whether it should recurring
    @SerializedName("shape")
    var shape: Int = CountdownShape.FIRST.ordinal,
    @SerializedName("isDateDisplayedOnWidget")
    var isDateDisplayedOnWidget: Boolean = true, // whether the date is displayed on the widget.
    @SerializedName("isCountUp")
    var isCountUp: Boolean = true, // countdown or countup
    @SerializedName("isReminderOn")
    var isReminderOn: Boolean = false
) : Parcelable {
    companion object{
        @JvmField
        val CREATOR: Parcelable.Creator<CountdownData> = Creator()
    }

    class Creator : Parcelable.Creator<CountdownData> {
        override fun createFromParcel(parcel: Parcel): CountdownData {
            // The read order must match writeToParcel field for field, or every later value is
            // read from the wrong slot.
            return CountdownData(
                parcel.readInt().let { if (it == 0) null else parcel.readInt() },
                parcel.readInt(),
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<CountdownData?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * checkCreateDate
     * If createDate lies after the current time, reset it to the current time.
     */
    fun checkCreateDate(): CountdownData {
        val currentTime = Date().time
        // Keeps createDate no later than now, for example after the device clock has been set
        // back.
        if (currentTime < this.createDate) this.createDate = currentTime
        return this
    }

    /**
     * daysUntilEvent
     * according to arrived or not arrived, to generate the original date.
     */
    fun daysUntilEvent(): Int {
        // Both instants become calendar days in the device zone, so the time of day does not
        // affect the count.
        val system = Date().toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
        val local = Date(date).toInstant().atZone(ZoneId.systemDefault()).toLocalDate()

        val originDiff = ChronoUnit.DAYS.between(system, local).toInt()
        // Zero means the event falls today. Negative means it has already passed.
        if (originDiff >= 0) {
            return originDiff
        } else {
            // A recurring value other than Year, Months or Weekly leaves the date unchanged, so a
            // passed one-off event still yields a negative count here.
            return obtainUtilEventDaysByRecurringTYpe(system, local, this.recurring)
        }
    }

    /**
     * nextArrivedEventLocalDate
     * according to arrived or not arrived, to generate the LocalDate.
     */
    fun nextArrivedEventLocalDate(): LocalDate {
        val system = Date().toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
        val local = Date(date).toInstant().atZone(ZoneId.systemDefault()).toLocalDate()

        // 检查最接近的一个事件。
        val originDiff = ChronoUnit.DAYS.between(system, local).toInt()
        if (originDiff >= 0) {
            return local
        } else {
            // For a non-recurring event this returns the past date unchanged.
            return obtainNotArrivedNextEvent(system, local, recurringType = this.recurring).first
        }
    }

    /**
     * obtainUtilEventDaysByRecurringTYpe
     * return value as positive (maybe equal to zero)
     */
    private fun obtainUtilEventDaysByRecurringTYpe(currentTimeInDays: LocalDate, eventDate: LocalDate, recurring: Int):Int {
        val result = obtainNotArrivedNextEvent(currentTimeInDays, eventDate, recurringType = recurring)

        return ChronoUnit.DAYS.between(currentTimeInDays, result.first).toInt()
    }

    /**
     * obtainNextEventByRecurringType
     * Shifts eventDate by addCount units of the given recurring type.
     */
    fun obtainNextEventByRecurringType(eventDate: LocalDate, addCount :Long, recurringType: Int): LocalDate {
        // Compares against the enum's value field, not its ordinal.
        if (recurringType == CountdownRecurring.Year.value) {
            return DateHelpers.addYears(eventDate, addCount)
        } else if (recurringType == CountdownRecurring.Months.value) {
            return DateHelpers.addMonths(eventDate, addCount);
        } else if (recurringType == CountdownRecurring.Weekly.value) {
            return DateHelpers.addWeeks(eventDate, addCount);
        } else {
            return eventDate
        }
    }

    /**
     * obtainNotArrivedNextEvent
     * Find the next occurrence of this event in the recurring that has not passed yet
     */
    fun obtainNotArrivedNextEvent(currentTimeInDays: LocalDate, originLocalDate: LocalDate, addCount :Long = 1L, recurringType: Int): Pair<LocalDate, Long> {
        // Always shifts from the original date by the total count, not from the previous result.
        // For a weekly event 20 days ago: +7 gives -13, +14 gives -6, +21 gives +1, so the result
        // is (that date, 3).
        val eventDate = obtainNextEventByRecurringType(originLocalDate, addCount, recurringType)
        val diff = ChronoUnit.DAYS.between(originLocalDate, eventDate)
        // A zero shift means the type does not recur. Returning here ends the recursion, which
        // would otherwise never stop.
        if (diff.toInt() == 0) {
            return Pair(originLocalDate, addCount)
        }

        val currentDiff = ChronoUnit.DAYS.between(currentTimeInDays, eventDate)
        // Zero counts as not yet passed, so an occurrence today is returned.
        if (currentDiff.toInt() >= 0) { // 当前的时间大于事件的时间就去找相应的定时
            return Pair(eventDate, addCount)
        } else {
            // Adds one stack frame per elapsed period. A weekly event ten years past needs about
            // 520 frames.
            return obtainNotArrivedNextEvent(currentTimeInDays, originLocalDate, addCount + 1L, recurringType)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here defines the order that createFromParcel reads. Booleans are written as
     * 1 or 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val id = this.id
        if (id == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(id)
        }
        dest.writeInt(widgetId)
        dest.writeLong(createDate)
        dest.writeString(eventName)
        dest.writeLong(date)
        dest.writeInt(formats)
        dest.writeInt(recurring)
        dest.writeInt(shape)
        dest.writeInt(if (isDateDisplayedOnWidget) 1 else 0)
        dest.writeInt(if (isCountUp) 1 else 0)
        dest.writeInt(if (isReminderOn) 1 else 0)
    }
}

/*
 * Base holder for share-history rows. Subclasses implement bind, and obtainTimeDesc turns a
 * millisecond timestamp into a relative label (just now, minutes, hours, yesterday) or, if older,
 * a formatted date.
 */
package app.share.holder

import android.content.Context
import android.text.format.DateUtils
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import app.util.DateHelpers
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger

abstract class ShareHistoryBaseViewHolder<T>(view: View, viewBinding: ViewBinding) : RecyclerView.ViewHolder(view) {
    open val binding: ViewBinding = viewBinding

    abstract fun bind(input: T)

    /**
     * Rounds minutes to whole hours, rounding a remainder over 30 up: 90 gives 1, 91 gives 2, and
     * under 60 gives 0.
     */
    private fun roundToHours(minutes: Long): Int {
        if (minutes < 60) {
            return 0
        }
        var hour = (minutes / 60).toInt()
        val hourMin = (minutes % 60).toInt()
        if (hourMin > 30) {
            hour += 1
        }
        if (hour == 24) {
            hour = 23
        } // rounding up from 23:31 on gives 24, which is shown as 23
        return hour
    }

    fun obtainTimeDesc(context: Context, time: Long): String {
        var timeDesc = ""
        CardLabLogger.debugTagged(TAG, "obtainTimeDescByMessageTime, time:$time")
        // A zero or negative timestamp shows the just-now text without reading the clock.
        if (time <= 0) {
            return context.getString(R.string.share_interaction_text_just)
        }
        // Whole minutes elapsed, truncated; a time in the future gives a negative delta and also
        // lands in the just-now case.
        val delta = (System.currentTimeMillis() - time) / DateUtils.MINUTE_IN_MILLIS
        when {
            delta < 1 -> {
                timeDesc = context.getString(R.string.share_interaction_text_just)
            }
            delta in 1L..59L -> {
                timeDesc = context.resources.getQuantityString(
                    R.plurals.share_interaction_text_mins_ago,
                    delta.toInt(),
                    delta.toInt(),
                )
            }
            // Up to 1439 minutes, the rounded hour count both picks the plural form and fills in
            // the number.
            delta in 60L..1439L -> {
                timeDesc = context.resources.getQuantityString(
                    R.plurals.share_interaction_text_hours_ago,
                    roundToHours(delta),
                    roundToHours(delta),
                )
            }
            // 1440 to 2879 minutes, one to two days ago, shows yesterday; anything older goes to
            // DateHelpers.formatDate.
            delta in 1440L..2879L -> {
                timeDesc = context.resources.getString(
                    R.string.share_text_yesterday,
                )
            }
            else -> {
                timeDesc = DateHelpers.formatDate(context, time)
            }
        }
        return timeDesc
    }

    companion object {
        private const val TAG = "ShareHistoryBaseViewHolder"
    }
}

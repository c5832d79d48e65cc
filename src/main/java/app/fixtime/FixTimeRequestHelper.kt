/*
 * Decides whether a topic request to the server should go out now. It combines an in-memory
 * 60-second throttle, London wall-clock windows, and the last request's outcome, which is stored
 * as JSON in a preferences DataStore and cached after the first read. shouldRequest loads that
 * outcome, applies the throttle set by markRequestTime, then checks the current time against the
 * fixed and blocked windows. Callers record a send with markRequestTime and its result with
 * updateRequestInfo. removeConfigs clears the stored keys and the cache. Times are compared as
 * zero-padded 24-hour "HH:mm" strings, so string order matches clock order.
 */
package app.fixtime

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.common.AppLogger
import java.io.IOException
import java.text.SimpleDateFormat
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object FixTimeRequestHelper {
    private const val TAG = "TimeDiff"

    // 速率限制
    private const val MIN_REQUEST_INTERVAL = 60_000L
    /**
     * Lives only in memory and starts at 0, so the first check after a process start always passes
     * the throttle.
     */
    private var lastRequestTime = 0L

    private val Context.communityDataStore: DataStore<Preferences> by preferencesDataStore(
        name = "community-config",
        corruptionHandler = ReplaceFileCorruptionHandler {
            // A corrupt file is replaced with empty preferences, so loadRequestInfo then finds no
            // stored info and returns null.
            AppLogger.errorTagged("FixTimeRequestHelper", "DataStore file setting is broken, replace with empty file!\n CorruptionException: \n cause:" + it.cause + " \n message:" + it.message)
            emptyPreferences()
        }
    )

    /**
     * Has no explicit zone or locale, so isSameDay compares dates in the device's default zone,
     * not London dates.
     */
    private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd")

    data class TimeRange(
        @SerializedName("start") val start: String,
        @SerializedName("end") val end: String
    )

    /**
     * Both ends of each window are inclusive. shouldRequest takes the first start and the last end
     * as the day's bounds, so these windows must stay in time order.
     */
    private val fixedTimeRanges = listOf(TimeRange("11:30", "12:30"), TimeRange("15:00", "17:00"))
    private val blockedTimeRanges = listOf(TimeRange("12:30", "15:00"))

    // 已发出的Request信息
    data class RequestInfo(
        @SerializedName("request_time") val requestTime: Long,
        @SerializedName("hasRequest") val hasRequest: Boolean,
        @SerializedName("isSuccess") val success: Boolean
    ) {
        override fun toString(): String {
            return "RequestInfo(time=$requestTime, hasRequest=$hasRequest, isSuccess=$success)"
        }
    }

    private val requestConfigsKey = stringPreferencesKey("request_configs")
    private val requestInfoKey = stringPreferencesKey("request_info")
    /**
     * Once set, loadRequestInfo stops reading the DataStore. Only updateRequestInfo replaces it
     * and only removeConfigs clears it.
     */
    @Volatile
    private var cachedRequestInfo: RequestInfo? = null

    private suspend fun loadRequestInfo(): RequestInfo? {
        if (cachedRequestInfo != null) return cachedRequestInfo

        // An IOException is read as empty preferences, giving null. Any other exception propagates
        // to the caller of shouldRequest.
        val requestInfoJson = HearthStoneApplication.getContext().communityDataStore.data.catch { exception ->
            AppLogger.errorWithThrowable(TAG, "Read data store error.", exception)
            if (exception is IOException) {
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }.map { it[requestInfoKey] }
            .first() ?: return null

        // If the JSON cannot be parsed, the cache stays null, so the next call reads the store
        // again.
        cachedRequestInfo = try {
            gson.fromJson(requestInfoJson, RequestInfo::class.java)
        } catch (e: Exception) {
            null
        }

        return cachedRequestInfo
    }

    private val gson by lazy { createGson() }
    private fun createGson() = Gson()

    private fun currentLondonTime() = ZonedDateTime.now(ZoneId.of("Europe/London"))

    private fun isAfterTime(timeStr: String): Boolean {
        return currentLondonTime().format(DateTimeFormatter.ofPattern("HH:mm")) > timeStr
    }

    private fun isBeforeTime(timeStr: String): Boolean {
        return currentLondonTime().format(DateTimeFormatter.ofPattern("HH:mm")) < timeStr
    }

    /**
     * Fixed windows include their endpoints, while the blocked window (isFixTimeSlot = false)
     * excludes them. At 12:30 the blocked check fails but 11:30–12:30 matches, so 12:30 and 15:00
     * count as fixed-slot minutes.
     */
    private fun isWithinTimeRanges(ranges: List<TimeRange>, isFixTimeSlot: Boolean = true): Boolean {
        val currentTime = currentLondonTime().format(DateTimeFormatter.ofPattern("HH:mm"))

        return if (isFixTimeSlot) {
            ranges.any { range ->
                currentTime >= range.start && currentTime <= range.end
            }
        } else {
            ranges.any { range ->
                currentTime > range.start && currentTime < range.end
            }
        }
    }

    /**
     * Finds the fixed window that held the request's London time, then reports whether now falls
     * in that same window. Example: a request at 11:45 with now at 16:10 matches 11:30–12:30, but
     * now is outside it, so the result is false. The date is not checked here.
     */
    private fun isInFixedTimeSlot(time: Long): Boolean {
        val dateFormat = SimpleDateFormat("HH:mm", Locale.UK).apply {
            timeZone = TimeZone.getTimeZone("Europe/London")  // 设置英国时区
        }

        val requestTime = dateFormat.format(Date(time))
        val matchingRange = fixedTimeRanges.find { range ->
            requestTime >= range.start && requestTime <= range.end
        }

        if (matchingRange == null) {
            AppLogger.debugTagged(TAG, "The last request does not belong to specific time period, just returns")
            return false
        }

        val currentTimeStr = currentLondonTime().format(DateTimeFormatter.ofPattern("HH:mm"))
        return currentTimeStr in matchingRange.start..matchingRange.end
    }

    private fun isSameDay(time: Long): Boolean {
        val requestDate = Date(time)
        val originDate = DATE_FORMAT.format(requestDate)
        val currentDate = DATE_FORMAT.format(Date(System.currentTimeMillis()))
        return originDate == currentDate
    }

    /**
     * Determines whether the service should request topic from the server
     * based on the fix time and local requested Info.
     */
    suspend fun shouldRequest(): Boolean {
        // Stored info is loaded before the throttle check, so even throttled calls may read the
        // DataStore.
        val lastRequestInfo = loadRequestInfo()
        // If markRequestTime ran less than 60,000 ms ago, the answer is false regardless of the
        // stored info.
        if (System.currentTimeMillis() - lastRequestTime < MIN_REQUEST_INTERVAL) {
            AppLogger.debugTagged(TAG, "The request is too frequent. Filter this request.")
            return false
        }

        // No usable stored info (never requested, cleared or unreadable) always allows a request.
        if (lastRequestInfo == null) {
            return true
        }
        lastRequestInfo.run {
            // Only a request that was made and succeeded counts. A failed one never suppresses the
            // next attempt.
            val hasRequestEffective = hasRequest && success

            val earliestStart = fixedTimeRanges.first().start
            val latestEnd = fixedTimeRanges.last().end
            // 早于 11:30 或晚于 17:00 时不在请求时段内
            if (isBeforeTime(earliestStart) || isAfterTime(latestEnd)) {
                AppLogger.debugTagged(TAG, "the current time is not within the requested range")
                return !hasRequestEffective
            }

            // Strictly between 12:30 and 15:00, the same rule applies as outside the day's bounds.
            if (isWithinTimeRanges(blockedTimeRanges, isFixTimeSlot = false)) {
                AppLogger.debugTagged(TAG, "the current time is not within the requested range")
                return !hasRequestEffective
            }

            // Inside a fixed window, the request is skipped only after an effective request today
            // in the window that holds now. A success at 11:40 blocks until 12:30 but not at
            // 15:30.
            if (isWithinTimeRanges(fixedTimeRanges)){
                // 如果上次请求是定时请求，日期是同一天，请求的时段相同，且请求成功，不做处理
                if (hasRequestEffective && isSameDay(requestTime) && isInFixedTimeSlot(requestTime)) {
                    AppLogger.debugTagged(TAG, "If the last request was made at a fixed time, the date is the same as today, the requested time period is the same, and the request is successful, no processing will be done.")
                    return false
                } else {
                    AppLogger.debugTagged(TAG, "request data for a specified time period. check last request info hasRequest $lastRequestInfo")
                }
            } else {
                // 不在定时请求，请求数据(即使上次已请求[可能是定时请求])
                return true
            }
            // Reached inside a fixed window when the last request failed, was on another day, or
            // fell in the other window.
            return true
        }
    }

    /**
     * 清除请求配置
     */
    suspend fun removeConfigs() {
        AppLogger.debugTagged(TAG, "removeConfigs~")
        // Also removes request_configs, a key nothing else in this object reads or writes.
        HearthStoneApplication.getContext().communityDataStore.edit {
            it.remove(requestConfigsKey)
            it.remove(requestInfoKey)
        }
        // The cache is cleared after the edit so the next load sees the emptied store.
        cachedRequestInfo = null
    }

    /**
     * Mark the request timestamp to filter too frequently
     */
    fun markRequestTime() {
        // This timestamp is the only input to the throttle. updateRequestInfo does not touch it.
        lastRequestTime = System.currentTimeMillis()
    }

    /**
     * Update the state of a topic request.
     */
    suspend fun updateRequestInfo(success: Boolean) {
        // Stamped when the result is recorded rather than when sent, and this is the time the
        // later same-day and same-window checks use.
        val requestInfo = RequestInfo(System.currentTimeMillis(), true, success)
        // The cache is set before the write, so even if serialising or editing throws, this
        // process still sees the new result.
        cachedRequestInfo = requestInfo
        try {
            val info = gson.toJson(requestInfo)
            HearthStoneApplication.getContext().communityDataStore.edit {
                it[requestInfoKey] = info
            }
        } catch (e: Exception) {
            AppLogger.debugTagged(TAG, "toJson error $e")
        }

        AppLogger.debugTagged(TAG, "updateRequestInfo $requestInfo")
        // Only logs, and changes no state.
        if (isInFixedTimeSlot(requestInfo.requestTime)) {
            AppLogger.debugTagged(TAG, "request topics ${if(success) "success" else "fails"} for a specified time period.")
        }
    }
}

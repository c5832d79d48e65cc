/*
 * Builds and keeps current a date widget card that shows today's weekday and day number, the day's
 * calendar and contact events, and an optional earlier "expired" date page that the user flips
 * away through a triangle corner view. Refreshes start from host callbacks, two content observers,
 * remote call methods and a main-looper handler. They all lead to loadDateData, which reads
 * settings and events, and then to buildCardInfo, which builds a normal card and an AOD card and
 * pushes their JSON through CardWidgetManager. Partial updates reuse the same builders behind an
 * action bitmask. The provider holds shared state: the last pushed day string, a yearly event
 * cache, the set of resumed widgets and each widget's scroll state.
 */
package com.taltato.hearthstone.date.provider

import widget.WidgetAnalytics
import android.app.PendingIntent
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import app.calendar3.CalendarDataManager
import app.card.CardInfo
import app.cardbind.CardWidgetManager
import app.device.ScrollStateProvider
import app.player.BaseView
import app.player.BroadcastConfig
import app.player.CallMethodInfo
import app.player.ImageViewElement
import app.player.IntentData
import app.player.JsonResult
import app.player.LayoutDescriptor
import app.player.PagerController
import app.player.PendingIntentInfo
import app.player.RoundCornersFrameLayout
import app.player.TextViewElement
import app.player.ViewGroupView
import app.player.ViewPagerView
import com.google.gson.Gson
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.hasPermission
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.HeightScaler
import com.taltato.hearthstone.date.bean.DateLayoutBean
import com.taltato.hearthstone.date.bean.DateViewLayoutInfoBean
import com.taltato.hearthstone.date.bean.DateViewLayoutParams
import com.taltato.hearthstone.photo.utils.DateUtils
import app.calendar2.DateDataBean
import app.calendar2.DateEventInfo
import app.calendar2.DatePageInfo
import app.calendar2.DateWidgetState
import datehelper.DateHelper
import app.datesetting.DateSettingRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.AppDispatchers
import widget.settings.NtWidgetLog
import java.lang.ref.WeakReference
import java.util.Objects

/**
 * Overrides the host callbacks of ScrollStateProvider. context and container come from that base
 * class and may be null, so every use goes through ?. or let.
 */
class DateProvider : ScrollStateProvider() {
    private var dateEventRepository: CalendarDataManager? = null
    /**
     * Day string in the DateUtils.obtainDateTimeInChina format. updateCardWidget, onAttachWidget
     * and onPeriodRefresh stamp it, and isDateChanged compares the current day string against it
     * to decide whether a full refresh is due.
     */
    private var lastDate: String = ""
    /**
     * Pending debounced refresh started by refreshWithDelay. Cancelling it before relaunching
     * makes a burst of observer changes end in a single refresh.
     */
    private var refreshJob: Job? = null
    private var zeroRefreshJob: Job? = null

    /**
     * Whether the host reports the "midnightAlarm" API, read in onCreate. When false, cards ask
     * for a periodic update at the next day boundary and onHostViewResumed arms the midnight
     * handler.
     */
    private var supportMidNight: Boolean = false
    /**
     * Event cache stored as (fetch time in millis, events). getDateEvents reuses it while the year
     * of the fetch time matches the current year.
     */
    private var lastDateEvents: Pair<Long, List<DateEventInfo>>? = null
    private var midnightHandler: ProviderHandler? = null
    /**
     * Tracks whether each observer is registered, so updateContentObservers registers or
     * unregisters only when permission state differs and can report that a change happened.
     */
    private var calendarObserverRegistered: Boolean = false
    private var contactsObserverRegistered: Boolean = false
    /**
     * Ids of widgets whose host view is resumed. They are added in onHostViewResumed and removed
     * on stop or delete, and buildFlipPageView starts the auto flip animation only for ids in this
     * set.
     */
    internal val resumeWidgetSet = LinkedHashSet<Int>()
    /**
     * Last scroll state per widget, as reported by scrollStateChangeListener. It is reset to false
     * on every full refresh and whenever an expired page exists, and buildDateViewInfo falls back
     * to it when no explicit state is passed.
     */
    internal val scrollStateMap = HashMap<Int, Boolean>()
    internal val cardWidgetManager: CardWidgetManager? get() = container

    /**
     * Any change schedules a full refresh of all widgets 3000 ms later with refreshDateEvent true,
     * which bypasses the yearly event cache. Another change within that window cancels the wait
     * and starts it again.
     */
    private val calendarObserver = object : ContentObserver(null) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            CardLabLogger.debugTagged(TAG, "calendarObserver, selfChange:" + selfChange + ", uri:" + uri)
            refreshWithDelay(3000L, true)
        }
    }
    /**
     * Behaves exactly like calendarObserver, but is registered for contact changes.
     */
    private val contactsObserver = object : ContentObserver(null) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            CardLabLogger.debugTagged(TAG, "contactsObserver, selfChange:" + selfChange + ", uri:" + uri)
            refreshWithDelay(3000L, true)
        }
    }

    /**
     * Keeps only events whose timeDate equals today's day string, then drops duplicated source 2
     * events. A type 103 event is removed when its label contains "<countName>'s" for any source 1
     * type 201 event, and a type 104 event is checked the same way against source 1 type 202
     * events. Null input gives null, and no match gives an empty list. Example: a source 1 type
     * 201 event with countName X and a source 2 type 103 event labelled "X's ..." leave only the
     * first.
     */
    private fun filterTodayEvents(dateEventList: List<DateEventInfo>?): List<DateEventInfo>? {
        val today: String = DateUtils.obtainDateTimeInChina(System.currentTimeMillis())
        return dateEventList?.filterTo(ArrayList()) { it.timeDate == today }?.apply {
            // The source 1 lists are taken before any removal. The loop below walks a separate
            // filtered copy of the source 2 events, so calling remove() on the list being built
            // does not disturb the iteration.
            val sysHEventList = filter { it.source == 1 }
            val leapEventList = sysHEventList.filter { it.eventType == 201 }
            val baiRiYiDissentEventList = sysHEventList.filter { it.eventType == 202 }
            // 移除标签中含有同日 source 1 事件人名的 source 2 事件
            filter { it.source == 2 }.forEach { event ->
                when (event.eventType) {
                    103 -> {
                        if (leapEventList.any { event.label.contains("${it.countName}'s") }) {
                            remove(event)
                        }
                    }
                    104 -> {
                        if (baiRiYiDissentEventList.any { event.label.contains("${it.countName}'s") }) {
                            remove(event)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the pager variant of the card. Page 0 is the date layout, and page 1 is the detail
     * layout, added only when today has events. The page callback carries getFirstEventType's
     * value, which onPageSelected reports for any position other than 0.
     */
    private fun buildViewPagerCardInfo(context: Context, config: TriangleViewConfig) {
        val vpInfo = ViewPagerView(R.id.view_pager)
        vpInfo.setWidth(config.width)
        vpInfo.setHeight(config.height)
        val adapterData = ArrayList<LayoutDescriptor>()

        CardLabLogger.debugTagged(TAG, "widgetId:" + config.widgetId + " , buildVPCardInfo buildDateViewInfo, config.width:" + config.width + ", config.height:" + config.height)
        adapterData.add(buildDateViewLayout(context, config))
        if (config.hasEventFlag) {
            CardLabLogger.debugTagged(TAG, "widgetId:" + config.widgetId + " ,buildVPCardInfo buildDateDetailViewInfo")
            adapterData.add(buildDetailViewLayout(context, config))
        }
        vpInfo.setAdapterData(adapterData)
        val vpAction = PagerController(R.id.view_pager)
        val resultInfo = JsonResult()
        resultInfo.put2("eventType", getFirstEventType(config))
        vpAction.registerPageCallback(resultInfo)
        config.cardInfo.addActions(vpAction)
        config.cardInfo.addViews(vpInfo)
    }
    /**
     * Returns the type of the first filtered event, or -1 when the list is null or empty. In that
     * case the remaining list is also null or empty, so pickPrimaryEvents yields no event and the
     * fallback stays -1.
     */
    private fun getFirstEventType(config: TriangleViewConfig): Int {
        val eventEntity = config.dateEventList?.takeIf { it.isNotEmpty() }?.get(0)
        val eventId = eventEntity?.eventId
        var eventType = -1
        val eventSource = eventEntity?.source ?: -1
        val remainingEventList = config.dateEventList?.filter {
            eventId == null || it.eventId != eventId || it.source != eventSource
        }
        val (otherEvent, holidayEvent) = pickPrimaryEvents(remainingEventList)
        val (firstEvent, _) = if (otherEvent != null && otherEvent.eventType == 102 && holidayEvent != null) {
            holidayEvent to holidayEvent
        } else {
            (otherEvent ?: holidayEvent) to otherEvent
        }
        if (firstEvent != null) {
            eventType = firstEvent.eventType
        }
        return eventEntity?.let { eventEntity.eventType } ?: eventType
    }
    /**
     * Builds the page 0 layout: weekday, day number, and a dot shown when today has at least one
     * event. Sizes come from HeightScaler, and a click opens the calendar action for page 0.
     */
    private fun buildDateViewLayout(
        context: Context,
        config: TriangleViewConfig
    ): LayoutDescriptor {
        val sizeDateOfWeek = HeightScaler.scaleByHeight(
            config.options,
            451f,
            52f,
        )
        val sizeDate = HeightScaler.scaleByHeight(
            config.options,
            451f,
            335f,
        )
        val paddingDateTop = HeightScaler.scaleByHeight(
            config.options,
            451f,
            66f,
        ).toInt()
        // 获取公历日期的周
        val wayOfDate = config.configBean.currentDatePageInfo.dayOfWeek
        val dateOfWeek = DateUtils.getSortWeekStr(context, wayOfDate)
        // 获取公历日期的天数
        val date = config.configBean.currentDatePageInfo.dayOfMonth
        // 获取公历日期的月份
        val month = config.configBean.currentDatePageInfo.monthOfYear
        // 是否显示公历日期的周
        val showDateOfWeek = config.configBean.showDayOfWeek
        // 当天是否有节日
        val todayIsHoliday = config.dateEventList?.isNotEmpty() ?: false
        CardLabLogger.debugTagged(
            TAG,
            "widgetId:" + config.widgetId + " , buildDateViewInfo: dayOfWeek:" + dateOfWeek + " , dayOfMonth:" + date + ", todayIsHoliday:" + todayIsHoliday
        )

        val layoutId = if (config.isAod) R.layout.card_date_item_aod_date else R.layout.card_date_item_date
        val dateLayoutDescriptor = LayoutDescriptor(layoutId)

        // 周
        val dayOfWeekView = TextViewElement(R.id.tv_date_day_of_week)
        dayOfWeekView.setVisibility(if (showDateOfWeek) View.VISIBLE else View.GONE)
        dayOfWeekView.setText(dateOfWeek)
        dayOfWeekView.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, sizeDateOfWeek)
        dayOfWeekView.runMethod("setCustomTypeface", Int::class.java to 1)
        // 日期
        val dateView = TextViewElement(R.id.tv_date_date)
        dateView.setVisibility(View.VISIBLE)
        dateView.setText(date)
        dateView.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, sizeDate)
        // Without a weekday line, the day number is centred both ways and gets no top margin. With
        // it, the number is centred only horizontally and pushed down by paddingDateTop.
        dateView.setGravity(if (showDateOfWeek) Gravity.CENTER_HORIZONTAL else Gravity.CENTER)
        dateView.setMarginTop(if (showDateOfWeek) paddingDateTop else 0)
        dateView.runMethod("setCustomTypeface", Int::class.java to 1)
        // 节日
        val pointView = ImageViewElement(R.id.iv_date_point)
        pointView.setVisibility(if (todayIsHoliday) View.VISIBLE else View.GONE)
        val flRoot = ViewGroupView(R.id.fl_root)
        val size = config.dateEventList?.size ?: 0
        var eventTitle = ""
        config.dateEventList?.let {
            if (size > 0) {
                val eventEntity = it[0]
                eventTitle = eventEntity.desc ?: ""
            }
        }
        // Each English conversion falls back to the raw value when it throws, for instance when
        // the day or month string is not a number and toInt fails.
        val dateOfMonth: String = try {
            DateUtils.getDayOfMonthInEnglish(date.toInt())
        } catch (ignore: Throwable) {
            date
        }
        val monthOfYear: String = try {
            DateUtils.getMonthOfYearInEnglish(month.toInt())
        } catch (ignore: Throwable) {
            month
        }
        val dayOfWeek2 = try {
            DateUtils.getFullWeekStrWithEnglish(wayOfDate)
        } catch (ignore: Throwable) {
            dateOfWeek
        }
        // Example: three events whose first desc is T give a string ending in "T and has 2 more
        // significant dates". With one event the tail is empty.
        val contentDescription = ("The " + dateOfMonth + " of " + monthOfYear + "  " + dayOfWeek2 + " " + eventTitle + " " + if (size > 1) "and has " + (size - 1) + " more significant dates" else "")
        flRoot.runMethod(
            "setContentDescriptionText", String::class.java to contentDescription
        )
        // click action
        val vPagerAction = PagerController(R.id.fl_root)
        CardLabLogger.debugTagged(TAG, "set CalendarPendingIntent")
        vPagerAction.setOnClickIntent(
            buildCalendarAction(
                context = context,
                widgetId = config.widgetId
            )
        )
        dateLayoutDescriptor.addActionInfo(vPagerAction)
        dateLayoutDescriptor.addViewInfo(flRoot, dayOfWeekView, dateView, pointView)
        return dateLayoutDescriptor
    }
    /**
     * Builds page 1: weekday, day, the first event's title, a divider and a "more" line. The root
     * layout is red-backed when the first event type is one of the priority types. A click on the
     * page opens the first event, while tv_more and view_place_1 open a target chosen from the
     * remaining events.
     */
    private fun buildDetailViewLayout(
        context: Context,
        config: TriangleViewConfig
    ): LayoutDescriptor {
        val sizeDateOfWeek = HeightScaler.scaleByHeight(
            config.options,
            451f,
            52f,
        )
        val sizeEvent = HeightScaler.scaleByHeight(
            config.options,
            451f,
            37f,
        )
        // 获取公历日期的周
        val wayOfDate = config.configBean.currentDatePageInfo.dayOfWeek
        // 获取公历日期的天数
        val date = config.configBean.currentDatePageInfo.dayOfMonth
        // 是否显示公历日期的周
        val showDateOfWeek = config.configBean.showDayOfWeek
        // 事件数量
        val eventSize = config.dateEventList?.size ?: 0
        config.dateEventList?.forEach {
            CardLabLogger.debugTagged(TAG, "buildDateDetailViewInfo, widgetId:" + config.widgetId + ", desc: " + it.desc + ", source:" + it.source + ", type:" + it.eventType + ", id:" + it.eventId + ", title:" + it.desc + ", label:" + it.label)
        }
        // 第一个事件
        val firstEvent = config.dateEventList?.takeIf { it.isNotEmpty() }?.get(0)
        val firstEventTitle = firstEvent?.desc
        val firstEventId = firstEvent?.eventId
        val firstEventType = firstEvent?.eventType ?: -1
        val firstEventSource = firstEvent?.source ?: -1
        val firstEventLabel = firstEvent?.label ?: ""
        // remove first event
        val remainingEventList = config.dateEventList?.filter {
            firstEventId == null || it.eventId != firstEventId || it.source != firstEventSource
        }
        // An event is left out of the remaining list only when both its id and its source match
        // the first event. With no first event, nothing is left out.
        val (jumpContactsEvent, jumpDateEvent) = pickPrimaryEvents(remainingEventList)
        // Choosing the "more" target: with three or more events, it opens the calendar on page 1
        // if a source 2 event remains, and otherwise the next page action. With one or two events
        // it opens the second event itself. Example: the first event plus one source 1 event gives
        // eventSize 2, both flags are false, and tv_more opens that source 1 event.
        val jumpDateFlag = jumpContactsEvent != null && eventSize >= 3
        val jumpContactsFlag = !jumpDateFlag && eventSize >= 3
        // A remaining source 2 event of type 102 gives way to a source 1 event when one exists.
        // Otherwise the source 2 event is used.
        val secondEvent = if (jumpContactsEvent != null) {
            if (jumpContactsEvent.eventType == 102 && jumpDateEvent != null) jumpDateEvent else jumpContactsEvent
        } else {
            jumpDateEvent
        }
        val secondEventId = secondEvent?.eventId
        val secondEventType = secondEvent?.eventType ?: -1

        CardLabLogger.debugTagged(
            TAG,
            "widgetId:" + config.widgetId + " , buildDateDetailViewInfo: dayOfWeek:" + wayOfDate + " , dayOfMonth:" + date + ", eventSize:" + eventSize + " , isShowDayOfWeek:" + showDateOfWeek + ",firstEventTitle:" + firstEventTitle + ", firsetEventSource:" + firstEventSource + ",  firstEventLabel:" + firstEventLabel,
        )
        // root
        val layoutId = getDateItemLayoutId(config.isAod, firstEventType)
        val detailLayoutDescriptor = LayoutDescriptor(layoutId)
        // :星期
        val dayOfWeekView = TextViewElement(R.id.tv_day_of_week)
        dayOfWeekView.setVisibility(if (showDateOfWeek) View.VISIBLE else View.GONE)
        dayOfWeekView.setText(DateUtils.getSortWeekStr(context, wayOfDate))
        dayOfWeekView.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, sizeDateOfWeek)
        dayOfWeekView.runMethod("setCustomTypeface", Int::class.java to 1)
        // :天
        val dayOfMonthView = TextViewElement(R.id.date)
        dayOfMonthView.setText(date)
        dayOfMonthView.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, sizeDateOfWeek)
        dayOfMonthView.runMethod("setCustomTypeface", Int::class.java to 1)
        // :事件描述动态分布线条
        val eventLinerLayout = ViewGroupView(R.id.ll_event_info)
        // With a single event there is no divider or "more" line, so the event block keeps 16 of
        // bottom padding.
        eventLinerLayout.setPaddingBottom(if (eventSize > 1) 0 else 16)
        // :节日
        val titleView = TextViewElement(R.id.tv_holiday)
        titleView.setText(firstEventTitle ?: "")
        titleView.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, sizeDateOfWeek)
        titleView.runMethod("setCustomTypeface", Int::class.java to 1)
        // :事件描述分割线
        val divideLineView = BaseView(R.id.view_line)
        divideLineView.setVisibility(if (eventSize > 1) View.VISIBLE else View.GONE)
        // :事件描述数量
        val eventSizeView = TextViewElement(R.id.tv_more)
        val moreFormat = context.resources.getString(R.string.date_text_more)
        // The string resource is a format pattern that receives eventSize - 1; for example, 4
        // events give 3. With one event it gets 0, but the view is hidden.
        val desc = moreFormat.format(eventSize - 1)
        eventSizeView.setText(desc)
        eventSizeView.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, sizeEvent)
        eventSizeView.setVisibility(if (eventSize > 1) View.VISIBLE else View.GONE)

        val vPagerAction = PagerController(R.id.fl_date_item_detail)
        if (firstEventId != null) {
            vPagerAction.setOnClickIntent(
                buildEventAction(
                    context = context,
                    widgetId = config.widgetId,
                    eventId = firstEventId,
                    eventType = firstEventType,
                    page = 1
                )
            )
        }
        detailLayoutDescriptor.addActionInfo(vPagerAction)
        // The "more" text and view_place_1 get the same target, built twice so that each
        // controller holds its own PendingIntentInfo. With no second event, neither gets a click.
        if (secondEventId != null) {
            val cardAction = PagerController(R.id.tv_more)
            val pendingIntentInfo = if (jumpDateFlag) {
                buildCalendarAction(context, config.widgetId, 1)
            } else if (jumpContactsFlag) {
                buildNextPageAction(context = context, widgetId = config.widgetId, page = 1)
            } else {
                buildEventAction(context = context, widgetId = config.widgetId, eventId = secondEventId, eventType = secondEventType, page = 1)
            }
            cardAction.setOnClickIntent(pendingIntentInfo)
            detailLayoutDescriptor.addActionInfo(cardAction)
            val cardAction2 = PagerController(R.id.view_place_1)
            val pendingIntentInfo2 = if (jumpDateFlag) {
                buildCalendarAction(context, config.widgetId, 1)
            } else if (jumpContactsFlag) {
                buildNextPageAction(context = context, widgetId = config.widgetId, page = 1)
            } else {
                buildEventAction(context = context, widgetId = config.widgetId, eventId = secondEventId, eventType = secondEventType, page = 1)
            }
            cardAction2.setOnClickIntent(pendingIntentInfo2)
            detailLayoutDescriptor.addActionInfo(cardAction2)
        }
        detailLayoutDescriptor.addViewInfo(
            dayOfWeekView,
            dayOfMonthView,
            eventLinerLayout,
            titleView,
            divideLineView,
            eventSizeView
        )
        return detailLayoutDescriptor
    }
    /**
     * Builds the custom dateView used by the current layouts. All content goes into one
     * JSON-serialised DateLayoutBean passed to setDateInfo. Clicks and scroll changes are wired as
     * named callbacks that come back through onCustomCallback. A non-null isScrolled overrides the
     * cached scroll state.
     */
    private fun buildDateViewInfo(context: Context, config: TriangleViewConfig, isScrolled: Boolean?): BaseView {
        val dateView = BaseView(R.id.dateView)
        CardLabLogger.debugTagged(TAG, "buildDateDetailViewInfo, widgetId:" + config.widgetId + ", width:" + config.width + ". height:" + config.height)
        dateView.setWidth(config.width)
        dateView.setHeight(config.height)

        // 获取公历日期的周
        val wayOfDate = config.configBean.currentDatePageInfo.dayOfWeek
        val strWayDate = DateUtils.getSortWeekStr(context, wayOfDate)
        // 获取公历日期的天数
        val dayOfMonth = config.configBean.currentDatePageInfo.dayOfMonth
        // 当天是否有节日
        val todayIsHoliday = config.dateEventList?.isNotEmpty() ?: false
        // 事件数量
        val eventSize = config.dateEventList?.size ?: 0
        config.dateEventList?.forEach {
            CardLabLogger.debugTagged(TAG, "buildDateDetailViewInfo, widgetId:" + config.widgetId + ", desc: " + it.desc + ", source:" + it.source + ", type:" + it.eventType + ", id:" + it.eventId + ", title:" + it.desc + ", label:" + it.label)
        }

        // 第一个事件
        val firstEvent = config.dateEventList?.takeIf { it.isNotEmpty() }?.get(0)
        val firstEventId = firstEvent?.eventId
        val firstEventType = firstEvent?.eventType ?: -1
        val firstEventSource = firstEvent?.source ?: -1
        // remove first event
        val remainingEventList = config.dateEventList?.filter {
            // Unlike buildDetailViewLayout, an event is left out here only when its id, source and
            // type all match the first event.
            firstEventId == null || it.eventId != firstEventId || it.source != firstEventSource || it.eventType != firstEventType
        }
        val (otherEvent, holidayEvent) = pickPrimaryEvents(remainingEventList)
        // Uses the same "more" target rules as buildDetailViewLayout: three or more events pick
        // the calendar page or the next page, and fewer pick the second event.
        val jumpDateFlag = otherEvent != null && eventSize >= 3
        val jumpContactsPeopleFlag = !jumpDateFlag && eventSize >= 3
        val (jumpEvent, _) = if (otherEvent != null && otherEvent.eventType == 102 && holidayEvent != null) {
            holidayEvent to holidayEvent
        } else {
            (otherEvent ?: holidayEvent) to otherEvent
        }
        val secondEventId = jumpEvent?.eventId
        val secondEventType = jumpEvent?.eventType ?: -1

        val layoutBean = calcDateLayout(context, config, firstEventType)
        CardLabLogger.debugTagged(TAG, "widgetId:" + config.widgetId + " , buildDateViewInfo: dayOfWeek:" + strWayDate + " , dayOfMonth:" + dayOfMonth + ", todayIsHoliday:" + todayIsHoliday + ", isScrolled:" + isScrolled)
        dateView.runMethod(
            "setWidgetId", String::class.java to config.widgetId.toString()
        )
        dateView.runMethod(
            "setDateInfo", String::class.java to Gson().toJson(layoutBean)
        )
        // An expired page forces the cached scroll state back to not scrolled. An explicit
        // isScrolled still takes precedence on the next line.
        if (config.expireDatePageInfo != null) {
            scrollStateMap[config.widgetId] = false
        }
        val scrollState = isScrolled ?: scrollStateMap.getOrDefault(config.widgetId, false)
        dateView.runMethod(
            "setScrollState", Boolean::class.java to scrollState
        )
        // The callback names used here are the same strings that onCustomCallback branches on to
        // report clicks or react to scroll changes.
        val dateBgAction = CallMethodInfo(R.id.dateView, "setDateClickListener")
        dateBgAction.setPendingIntentCallback(
            "dateClickListener",
            buildCalendarAction(context = context, widgetId = config.widgetId),
        )
        val dateContentAction = CallMethodInfo(R.id.dateView, "setHolidayClickListener")
        // With no events, the holiday and more actions are still added to the card, but they carry
        // no pending intent.
        if (firstEventId != null) {
            dateContentAction.setPendingIntentCallback(
                "holidayClickListener",
                buildEventAction(
                    context,
                    config.widgetId,
                    eventId = firstEventId,
                    eventType = firstEventType,
                    page = 1
                ),
            )
        }
        CardLabLogger.debugTagged(TAG, "jumpDateFlag:" + jumpDateFlag + ", jumpContactsPeopleFlag:" + jumpContactsPeopleFlag + ", secondEventId:" + secondEventId + ", secondEventType:" + secondEventType)
        val moreAction = CallMethodInfo(R.id.dateView, "setMoreClickListener")
        if (secondEventId != null) {
            moreAction.setPendingIntentCallback(
                "moreClickListener",
                if (jumpDateFlag) {
                    buildCalendarAction(context, config.widgetId, 1)
                } else if (jumpContactsPeopleFlag) {
                    buildNextPageAction(context = context, widgetId = config.widgetId, page = 1)
                } else {
                    buildEventAction(
                        context = context,
                        widgetId = config.widgetId,
                        eventId = secondEventId,
                        eventType = secondEventType,
                        page = 1,
                    )
                },
            )
        }
        val scrollStateAction = CallMethodInfo(R.id.dateView, "setScrollStateChangeListener")
        val resultInfo = JsonResult()
        resultInfo.put2("eventType", getFirstEventType(config))
        scrollStateAction.setCallback("scrollStateChangeListener", resultInfo)

        config.cardInfo.addCustomInfo(
            dateBgAction,
            dateContentAction,
            moreAction,
            scrollStateAction
        )
        return dateView
    }
    /**
     * Assembles a full card. page2 holds today, page1 holds the expired date when loadDateInfo
     * produced one, and the flip page view sits over both. The flip view's finish callback returns
     * through onCustomCallback, which hides the flip view.
     */
    private fun buildTriangleFlipPage(context: Context, config: TriangleViewConfig) {
        val wayOfDate = config.expireDatePageInfo?.dayOfWeek
        val dateOfDate = config.expireDatePageInfo?.dayOfMonth
        // 是否支持过期日期
        val supportDate = config.expireDatePageInfo != null
        // 是否显示公历日期的周
        val showDateOfWeek = config.configBean.showDayOfWeek
        val sizeDateOfWeek = HeightScaler.scaleByHeight(
            config.options,
            451f,
            52f,
        )
        val sizeDate = HeightScaler.scaleByHeight(
            config.options,
            451f,
            335f,
        )
        val paddingDateBottom = HeightScaler.scaleByHeight(
            config.options,
            451f,
            32f,
        )
        CardLabLogger.debugTagged(TAG, "widgetId:" + config.widgetId + " , buildTriangleFlipPageViewInfo: dayOfWeek:" + wayOfDate + " , dayOfMonth:" + dateOfDate + ", size20dp:" + sizeDateOfWeek)
        // :第二页
        val page2 = BaseView(R.id.page2)
        if (useDateView()) {
            // 第二页铺满
            page2.setWidth(config.width)
            page2.setHeight(config.height)
            config.cardInfo.addViews(buildDateViewInfo(context, config, null))
        } else {
            buildViewPagerCardInfo(context, config)
        }
        // :第一页，过期日期
        val page1 = BaseView(R.id.page1)
        // With no expired page, the current time is stored for this widget. On a later day,
        // loadDateInfo reads it back as a past value and builds the expired page from it.
        if (!supportDate) {
            AppDispatchers.scope().launch {
                saveDateTime(context, config.widgetId)
            }
            page1.setVisibility(View.GONE)
        } else {
            // 周
            val dateOfWeekView = TextViewElement(R.id.tv_triangle_day_of_week)
            dateOfWeekView.setVisibility(if (showDateOfWeek) View.VISIBLE else View.GONE)
            wayOfDate?.let {
                dateOfWeekView.setText(DateUtils.getSortWeekStr(context, it))
            }
            dateOfWeekView.setGravity(Gravity.END)
            dateOfWeekView.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, sizeDateOfWeek)
            dateOfWeekView.runMethod("setCustomTypeface", Int::class.java to 1)
            config.cardInfo.addViews(dateOfWeekView)
            // 日期
            val dateView = TextViewElement(R.id.tv_triangle_date)
            dateOfDate?.let {
                dateView.setText(it)
            }
            dateView.setGravity(if (showDateOfWeek) Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL else Gravity.CENTER)
            // The bottom margin grows with widget height through calcPaddingFromHeight and applies
            // only when the weekday line is shown.
            dateView.setMarginBottom(if (showDateOfWeek) calcPaddingFromHeight(config.height) else 0)
            dateView.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, sizeDate)
            dateView.runMethod("setCustomTypeface", Int::class.java to 1)
            config.cardInfo.addViews(dateView)
        }
        // :翻页
        config.cardInfo.addViews(buildFlipPageView(config.widgetId, config.height, config.isAod, supportDate, config.showTipAnimation, config.configBean.autoTurnPage), page1, page2)
        // 翻页结束回调
        val flipPageFinishAction = CallMethodInfo(R.id.triangle_flip_page, "setFlipPageFinishListener").apply {
            setCallback("flipPageFinishListener", null)
        }
        config.cardInfo.addCustomInfo(flipPageFinishAction)
    }
    /**
     * createCardInfo must run first. It fills widgetState, and the height, AOD layout id and
     * expired page read here and in buildTriangleViewConfig all come from that object. The normal
     * and AOD cards are built with the same steps, and the AOD card is then attached to the normal
     * one.
     */
    internal fun buildCardInfo(context: Context, pkgName: String, options: Bundle?, configBean: DateDataBean, widgetId: Int): CardInfo {
        val widgetState = DateWidgetState()
        val cardInfo = createCardInfo(widgetId, pkgName, options, configBean, widgetState)
        // 卡片高度
        val cardHeight = widgetState.startPosition

        // AOD 布局
        val aodLayoutId = widgetState.endPosition

        // 是否支持过期日期
        val supportDate = widgetState.dataBean?.expireDatePageInfo != null

        // 正常
        applyCardLayout(cardInfo, cardHeight, supportDate, isAod = false)
        buildTriangleFlipPage(context, buildTriangleViewConfig(widgetId, options, isAod = false, configBean, widgetState, cardInfo))
        applyUpdateSettings(cardInfo)
        // AOD
        val aodCardInfo = CardInfo(aodLayoutId, pkgName, "com.taltato.hearthstone.authority.DATE")
        applyCardLayout(aodCardInfo, cardHeight, supportDate, isAod = true)
        buildTriangleFlipPage(context, buildTriangleViewConfig(widgetId, options, isAod = true, configBean, widgetState, aodCardInfo))
        applyUpdateSettings(aodCardInfo)
        cardInfo.setSimpleCard(aodCardInfo)
        return cardInfo
    }
    /**
     * Reads height and width from the options bundle, using 0 when the bundle is null or lacks the
     * keys. It records them in widgetState as startPosition and colCount, along with widgetId in
     * rowCount, the AOD layout id in endPosition and the data bean. Only the normal layout id goes
     * into the returned CardInfo.
     */
    private fun createCardInfo(
        widgetId: Int,
        pkgName: String,
        options: Bundle?,
        configBean: DateDataBean,
        widgetState: DateWidgetState
    ): CardInfo {
        val maxHeight = options?.getInt("height") ?: 0
        val maxWidth = options?.getInt("width") ?: 0
        // 卡片高度
        val cardHeight = maxHeight
        // 卡片宽度
        val cardWidth = maxWidth
        val layoutId = if (useDateView()) R.layout.card_date_layout else R.layout.card_date_14u_layout
        val aodLayoutId = if (useDateView()) R.layout.card_date_aod_layout else R.layout.card_date_aod_14u_layout
        widgetState.let {
            it.rowCount = widgetId
            it.colCount = cardWidth
            it.startPosition = cardHeight
            it.endPosition = aodLayoutId
            it.dataBean = configBean
        }
        return CardInfo(layoutId, pkgName, "com.taltato.hearthstone.authority.DATE")
    }
    /**
     * Width and height come from widgetState, which createCardInfo fills. Events are filtered to
     * today, and hasEventFlag is true only when at least one event remains.
     */
    private fun buildTriangleViewConfig(
        widgetId: Int,
        options: Bundle?,
        isAod: Boolean,
        configBean: DateDataBean,
        cardInfoCallbackBean: DateWidgetState,
        cardInfo: CardInfo,
    ): TriangleViewConfig {
        val maxWidth = cardInfoCallbackBean.colCount
        val maxHeight = cardInfoCallbackBean.startPosition
        val dateEventList = cardInfoCallbackBean.dataBean?.dateEventList

        val filterTodayEvents = filterTodayEvents(dateEventList)
        filterTodayEvents?.let {
            for (event in filterTodayEvents) {
                CardLabLogger.debugTagged(
                    TAG,
                    "widgetId:" + widgetId + ", test eventId:" + event.eventId + ", eventType:" + event.eventType + ", source:" + event.source + ", desc:" + event.desc + ", label:" + event.label + ", countName:" + event.countName + ", timeDate:" + event.timeDate
                )
            }
        }
        val hasEventFlag: Boolean = filterTodayEvents?.isNotEmpty() == true
        return TriangleViewConfig(widgetId, maxWidth, maxHeight, options, cardInfo, configBean, cardInfoCallbackBean.dataBean?.expireDatePageInfo, hasEventFlag, filterTodayEvents, isAod, configBean.showTipAnimation)
    }
    /**
     * Converts the time left until the next day into whole minutes plus one, so the update lands
     * after the boundary. Example: 90,500 ms gives 90 seconds, then 1 minute by integer division,
     * then 2.
     */
    private fun getMinutesToNextDay(): Int {
        return (DateUtils.obtainMillisToNextDay() / 1000 / 60).toInt() + 1
    }

    /**
     * Returns true, so createCardInfo picks card_date_layout and card_date_aod_layout, and
     * buildTriangleFlipPage uses buildDateViewInfo.
     */
    private fun useDateView(): Boolean {
        return true
    }

    /**
     * The corner radius is height / 8.3 truncated to a whole number; for example, 415 gives 50f.
     * Heights of zero or less use 54f.
     */
    private fun calcRadius(height: Int): Float {
        if (height <= 0) {
            return 54f
        }
        val radius = height / 8.3f
        CardLabLogger.debugTagged(TAG, "radius, height:" + height + " , radius:" + radius)
        return radius.toInt().toFloat()
    }

    /**
     * Example: height 332 gives 332 / 166 * 5 = 10.
     */
    private fun calcPaddingFromHeight(widgetHeight: Int): Int {
        return (widgetHeight / 166.0f * 5).toInt()
    }

    /**
     * The red detail background is used for the same event types that isPriorityEventType accepts.
     * AOD mode always uses its own layout.
     */
    private fun getDateItemLayoutId(isAod: Boolean, eventType: Int): Int {
        if (isAod) return R.layout.card_date_item_aod_detail
        return when (eventType) {
            201, 202, 211, 212, 103, 104, 105 -> R.layout.card_date_item_detail_bg_red
            else -> R.layout.card_date_item_detail
        }
    }

    private fun isPriorityEventType(eventType: Int): Boolean {
        return when (eventType) {
            201, 202, 211, 212, 103, 104, 105 -> true
            else -> false
        }
    }

    /**
     * Returns (expired page, today page). The stored time counts only if it is in the past. A
     * future value, a past value on today's day string, or a value of zero or less yields no
     * expired page. Day and month come from the dash-split day string with one leading zero
     * removed, so "07" becomes "7".
     */
    private suspend fun loadDateInfo(context: Context, widgetId: Int): Pair<DatePageInfo?, DatePageInfo> {
        val currentTimeMillis = System.currentTimeMillis()
        // Takes only the current value of the per-widget time flow and does not keep collecting.
        val value = DateSettingRepo.getDateTimeFlow(context, widgetId).first()
        val expireTime = if (value >= currentTimeMillis) null else value

        // 过期日期与当天日期的页面信息（日、星期、月）
        val expireDateTime = expireTime ?: currentTimeMillis
        val expireDate = if (expireDateTime > 0) DateUtils.obtainDateTimeInChina(expireDateTime) else ""
        val dateTime = DateUtils.obtainDateTimeInChina(currentTimeMillis)
        val weekDate = DateUtils.getWeekdayFromTimestamp(currentTimeMillis)
        val dayDate = dateTime.split("-").last().let {
            if (it.startsWith("0")) it.last().toString() else it
        }
        // The month needs at least three parts after splitting; otherwise it is left empty while
        // the day is still the last part.
        val monthDate = dateTime.split("-").takeIf { it.size > 2 }?.get(1)?.let {
            if (it.startsWith("0")) it.last().toString() else it
        } ?: ""
        val expireDatePageInfo = if (expireDate.isEmpty() || expireDate == dateTime) {
            null
        } else {
            val expireWeekDate = DateUtils.getWeekdayFromTimestamp(expireDateTime)
            val expireDayDate = expireDate.split("-").last().let {
                if (it.startsWith("0")) it.last().toString() else it
            }
            val expireMonthDate = expireDate.split("-").takeIf { it.size > 2 }?.get(1)?.let {
                if (it.startsWith("0")) it.last().toString() else it
            } ?: ""
            DatePageInfo(expireDayDate, expireWeekDate, expireMonthDate)
        }
        return expireDatePageInfo to DatePageInfo(dayDate, weekDate, monthDate)
    }

    /**
     * Gathers everything a card needs: the weekday setting, today's and the expired page, the auto
     * turn setting, and events. Auto turning needs an expired page, and the tip animation plays
     * only when there is an expired page and auto turning is off. Example: expired page present
     * and auto turn setting on give autoTurnPage true and showTipAnimation false.
     */
    internal suspend fun loadDateData(context: Context, widgetId: Int, cache: List<DateEventInfo>?): DateDataBean {
        dateEventRepository = dateEventRepository ?: CalendarDataManager(context)

        // 是否显示公历日期的周
        val showDayOfWeekFlow = DateSettingRepo.getShowDayOfWeekFlow(context).first()
        val (expireDatePageInfo, currentDatePageInfo) = loadDateInfo(context, widgetId)
        val autoTurnPageFlow = DateSettingRepo.getAutoTurnPageFlow(context).first()
        val autoTurnPage = autoTurnPageFlow && expireDatePageInfo != null

        // A cache passed in from a bulk refresh avoids fetching events again for each widget.
        // Without one, the yearly cache rules in getDateEvents apply.
        val dateEventList = cache ?: getDateEvents(context, refreshDateEvent = false)

        val showTipAnimation = expireDatePageInfo != null && !autoTurnPage

        return DateDataBean(showDayOfWeekFlow, autoTurnPage, expireDatePageInfo, currentDatePageInfo, dateEventList, showTipAnimation)
    }

    /**
     * Width and height are both set to the height, so the rounded frame is square. AOD uses no
     * corner radius and adds date_aod_bg only when there is no expired page.
     */
    private fun applyCardLayout(cardInfo: CardInfo, height: Int, hasExpireDate: Boolean, isAod: Boolean) {
        val roundCornersFrameLayout = RoundCornersFrameLayout(R.id.fl)
        roundCornersFrameLayout.setWidth(height)
        roundCornersFrameLayout.setHeight(height)
        roundCornersFrameLayout.setCornersRadius(if (isAod) 0f else calcRadius(height))

        // 如果是 AOD 模式且没有过期日期，添加背景
        if (isAod && !hasExpireDate) {
            roundCornersFrameLayout.setBackgroundResource(R.drawable.date_aod_bg)
        }
        cardInfo.addViews(roundCornersFrameLayout)
    }

    /**
     * Without host midnight support, the update period is set to the minutes left until the next
     * day, so the card refreshes just after the boundary.
     */
    private fun applyUpdateSettings(cardInfo: CardInfo) {
        val scheduleInfo = BroadcastConfig().apply {
            notifyViewResumed()
            notifyViewStopped()

            if (!supportMidNight) {
                // 距下一天的分钟数
                setUpdatePeriodMinutes(getMinutesToNextDay())
            }
        }
        cardInfo.setScheduleInfo(scheduleInfo)
    }

    /**
     * Packs colours, sizes and texts for the custom date view into a DateLayoutBean. Gradient
     * pairs are filled only for priority events in normal mode. In AOD, every pair uses the AOD
     * colour on both ends. For ordinary events in normal mode, the text, weekday and line pairs
     * are null. The point pair is never null.
     */
    private fun calcDateLayout(
        context: Context,
        config: TriangleViewConfig,
        firstEventType: Int
    ): DateLayoutBean {
        val isAod = config.isAod
        val bgColor = if (isAod) R.color.date_aod_bg_color else R.color.date_date_bg_color
        val dayOfWeekTextColor = if (isAod) R.color.date_aod_text_color else R.color.date_day_of_week_red_color
        val pointColor = if (isAod) R.color.date_aod_point_color else R.color.date_point_color
        val expiredTextColor = if (isAod) R.color.date_aod_text_color else R.color.date_date_text_color
        val dateTextColor = if (isAod) R.color.date_aod_text_color else R.color.date_date_text_color
        val jumpEventTextColor = if (isAod) R.color.date_aod_text_color else R.color.date_date_text_color
        val lineColor = if (isAod) R.color.date_aod_line_color else R.color.date_date_line_color
        val eventCountTextColor = if (isAod) R.color.date_aod_line_color else R.color.date_date_text_color
        // A first event whose type is in the priority list marks the card as priority, but never
        // in AOD.
        val isPriority = !isAod && isPriorityEventType(firstEventType)
        // 高亮事件的渐变色
        val priorityTextPair = if (isPriority) R.color.date_date_text_color to R.color.date_contact_text_color else null
        val priorityDayOfWeekPair = if (isPriority) R.color.date_day_of_week_red_color to R.color.date_contact_text_color else null
        val priorityLinePair = if (isPriority) R.color.date_date_line_color to R.color.date_contact_line_color else null
        val dayOfWeekColorPair = if (isAod) R.color.date_aod_text_color to R.color.date_aod_text_color else priorityDayOfWeekPair
        val pointColorPair = if (isAod) R.color.date_aod_point_color to R.color.date_aod_point_color else R.color.date_point_color to R.color.date_point_color
        val textColorPair = if (isAod) R.color.date_aod_text_color to R.color.date_aod_text_color else priorityTextPair
        val lineColorPair = if (isAod) R.color.date_aod_line_color to R.color.date_aod_line_color else priorityLinePair
        val dpDateDate = HeightScaler.scaleByHeight(
            config.options,
            451f,
            52f,
        ).toInt()
        val dpExpireDate = HeightScaler.scaleByHeight(
            config.options,
            451f,
            335f,
        ).toInt()
        val dpPointWidth = HeightScaler.scaleByHeight(
            config.options,
            451f,
            11f,
        ).toInt()
        val dpEventSize = HeightScaler.scaleByHeight(
            config.options,
            451f,
            37f,
        ).toInt()
        val wayOfDate = config.configBean.currentDatePageInfo.dayOfWeek
        val strWayOfDate = DateUtils.getSortWeekStr(context, wayOfDate)
        val wayOfDateId = DateUtils.getSortWeekStrId(wayOfDate)
        val date = config.configBean.currentDatePageInfo.dayOfMonth
        val eventSize = config.dateEventList?.size ?: 0
        val firstEvent = config.dateEventList?.takeIf { it.isNotEmpty() }?.get(0)
        val strFirstEventTitle = firstEvent?.desc ?: ""
        val strSumEvent = if (eventSize > 1) {
            context.resources.getString(R.string.date_text_more).format(eventSize - 1)
        } else {
            ""
        }
        val todayIsHoliday = config.dateEventList?.isNotEmpty() ?: false
        val showDateOfWeek = config.configBean.showDayOfWeek
        val monthNumber = config.configBean.currentDatePageInfo.monthOfYear
        val size = config.dateEventList?.size ?: 0
        var firstEventTitle2 = ""
        config.dateEventList?.let {
            if (size > 0) {
                firstEventTitle2 = it[0].desc ?: ""
            }
        }
        val dateOfMonth: String = try {
            DateUtils.getDayOfMonthInEnglish(date.toInt())
        } catch (ignore: Throwable) {
            date
        }
        val monthOfYear: String = try {
            DateUtils.getMonthOfYearInEnglish(monthNumber.toInt())
        } catch (ignore: Throwable) {
            monthNumber
        }
        val dayOfWeek2 = try {
            DateUtils.getFullWeekStrWithEnglish(wayOfDate)
        } catch (ignore: Throwable) {
            strWayOfDate
        }
        // Unlike buildDateViewLayout, the weekday is left out of the spoken text when
        // showDayOfWeek is off.
        val contentDescription = ("The " + dateOfMonth + " of " + monthOfYear + "  " + (if (showDateOfWeek) dayOfWeek2 else "") + " " + firstEventTitle2 + " " + if (size > 1) "and has " + (size - 1) + " more significant dates" else "")
        // Entry order: point, weekday, day number at the large size, day number at the small size,
        // first event title, line, event count, then the overall params. The line entry passes -1
        // as its size.
        return DateLayoutBean(
            DateViewLayoutInfoBean(
                pointColor, pointColorPair.first, pointColorPair.second, dpPointWidth, "", 0
            ),
            DateViewLayoutInfoBean(
                dayOfWeekTextColor, dayOfWeekColorPair?.first, dayOfWeekColorPair?.second, dpDateDate, "", wayOfDateId
            ),
            DateViewLayoutInfoBean(
                dateTextColor,
                textColorPair?.first,
                textColorPair?.second,
                dpExpireDate,
                date
            ),
            DateViewLayoutInfoBean(
                expiredTextColor,
                textColorPair?.first,
                textColorPair?.second,
                dpDateDate,
                date
            ),
            DateViewLayoutInfoBean(
                jumpEventTextColor,
                textColorPair?.first,
                textColorPair?.second, dpDateDate, strFirstEventTitle
            ),
            DateViewLayoutInfoBean(
                lineColor, lineColorPair?.first, lineColorPair?.second, -1, "", 0
            ),
            DateViewLayoutInfoBean(
                eventCountTextColor,
                textColorPair?.first,
                textColorPair?.second,
                dpEventSize,
                strSumEvent
            ),
            DateViewLayoutParams(
                isPriority, bgColor, dpDateDate, showDateOfWeek, todayIsHoliday, contentDescription
            ),
        )
    }

    /**
     * Configures the triangle flip view. Its radius follows calcRadius, and progress is 10 when
     * the expired page is shown and 0 otherwise. The tip animation starts only without auto
     * turning. Auto turning disables touch flipping and starts the flip only for widgets currently
     * in resumeWidgetSet, so a widget that is not resumed is not animated.
     */
    private fun buildFlipPageView(
        widgetId: Int,
        height: Int,
        isAod: Boolean,
        showPage1: Boolean,
        showTipAnimation: Boolean,
        autoTurnPage: Boolean,
    ): BaseView {
        // 翻页动画时长
        val disableDelay = 1000L
        // 提示动画、自动翻页动画时长
        val resumeDelay = 1000L
        val flipPageView = BaseView(R.id.triangle_flip_page)
        flipPageView.setVisibility(View.VISIBLE)
        // 卡片 id
        flipPageView.runMethod(
            "setWidgetId", Int::class.java to widgetId,
        )
        // 卡片圆角
        val radius = calcRadius(height)
        flipPageView.runMethod(
            "setRadius", Float::class.java to radius,
        )
        val triangleSwitchColor = if (isAod) R.color.date_aod_triangle_flip_view_color else R.color.date_triangle_flip_view_color
        flipPageView.runMethod(
            "setFlipPageColor", Int::class.java to triangleSwitchColor,
        )
        val progress = if (showPage1) 10 else 0
        flipPageView.runMethod(
            "setProgress", Int::class.java to progress,
        )
        flipPageView.runMethod(
            "setFlipAnimationDuration", Long::class.java to disableDelay,
        )
        flipPageView.runMethod(
            "setShowFlipView", Boolean::class.java to showPage1,
        )
        if (!autoTurnPage && showTipAnimation) {
            flipPageView.runMethod(
                "setStartTipAnimation", Long::class.java to resumeDelay,
            )
        }
        CardLabLogger.debugTagged(TAG, "autoTurnPage:" + autoTurnPage + ", showPage1:" + showPage1)
        if (autoTurnPage) {
            flipPageView.runMethod("setTouchFlipSwitch", Boolean::class.java to false)
            if (resumeWidgetSet.contains(widgetId)) {
                flipPageView.runMethod("setStartFlipAnimation", Long::class.java to resumeDelay)
            }
        }
        return flipPageView
    }

    /**
     * Runs a single-widget refresh in the background. Options come from extras or the host, and
     * events come from config when given, otherwise from the cache.
     */
    private fun requestWidgetUpdate(widgetId: Int, extras: Bundle?, config: DateDataBean?) {
        AppDispatchers.scope().launch {
            val context = context ?: return@launch
            refreshWidget(context, widgetId, extras, config?.dateEventList)
        }
    }

    /**
     * Stores the current time for this widget. loadDateInfo later compares it with the current
     * time to find the expired page.
     */
    internal suspend fun saveDateTime(context: Context, widgetId: Int) {
        DateSettingRepo.saveDateTime(context, widgetId, System.currentTimeMillis())
    }

    // 取消上一次延迟刷新，重新发起全部卡片的刷新
    private fun refreshWithDelay(
        delayMs: Long,
        refreshDateEvent: Boolean
    ) {
        CardLabLogger.debugTagged(TAG, "refreshInDelay")
        refreshJob?.cancel()
        context?.let {
            CardLabLogger.debugTagged(TAG, "refreshInDelay refreshAllWidget")
            refreshJob = AppDispatchers.scope().launch {
                refreshAllWidgetsDelayed(it, delayMs, null, refreshDateEvent)
            }
        }
    }

    /**
     * Waits only for positive delays, then fetches events (forcing a reload when refreshDateEvent
     * is true) and refreshes every widget id with the same options and event list.
     */
    private suspend fun refreshAllWidgetsDelayed(context: Context, delayTime: Long, options: Bundle?, refreshDateEvent: Boolean) {
        CardLabLogger.debugTagged(TAG, "refreshAllWidget, delayTime:" + delayTime + ", delay pre")
        if (delayTime > 0) {
            delay(delayTime)
        }
        CardLabLogger.debugTagged(TAG, "refreshAllWidget, delayTime:" + delayTime + ", delay after")
        val dateEvents = getDateEvents(context, refreshDateEvent)
        refreshWidgetIds(context, options, dateEvents)
    }
    /**
     * Widgets are refreshed one after another with the same options. When options are null, each
     * widget's own bundle is fetched in refreshWidget.
     */
    internal suspend fun refreshWidgetIds(context: Context, config: Bundle?, dateEvents: List<DateEventInfo>?) {
        val widgetIds = getWidgetIds(context)
        for (targetWidgetId in widgetIds) {
            refreshWidget(context, targetWidgetId, config, dateEvents)
        }
    }
    /**
     * Full refresh of one widget. The host bundle is fetched on the IO dispatcher only when no
     * options were passed. Then the scroll state is reset, data is loaded, and the built card is
     * pushed. A null package name skips the push.
     */
    private suspend fun refreshWidget(
        context: Context,
        widgetId: Int,
        requestedOptions: Bundle?,
        dateEvents: List<DateEventInfo>?,
    ) {
        val cardWidgetManager = container ?: CardWidgetManager.obtain(context.applicationContext)
        val options = requestedOptions ?: withContext(Dispatchers.IO) {
            cardWidgetManager.getWidgetBundle(widgetId)
        }
        scrollStateMap[widgetId] = false
        val widgetBean = loadDateData(context, widgetId, dateEvents)
        val cardInfo = context.packageName?.let { pkgName ->
            buildCardInfo(context, pkgName, options, widgetBean, widgetId)
        }
        cardInfo?.let {
            CardLabLogger.debugTagged(TAG, "refresh, widgetId: $widgetId, updateAppWidget")
            updateCardWidget(widgetId, it, cardWidgetManager)
        }
    }

    /**
     * Stamps lastDate before pushing, so isDateChanged reports no change until the day string
     * moves on. A null manager skips the push, but the stamp still happens.
     */
    internal fun updateCardWidget(widgetId: Int, it: CardInfo, cardWidgetManager: CardWidgetManager?) {
        lastDate = DateUtils.obtainDateTimeInChina(System.currentTimeMillis())
        cardWidgetManager?.pushAppWidgetUpdate(widgetId, it.json)
    }

    internal fun getWidgetIds(context: Context): IntArray {
        return CardWidgetManager.obtain(context).getWidgetIds(DateHelper.getProviderName())
    }

    /**
     * Event action extras: actionType 2 with the event id and type. The request code hashes all
     * five values, so different events, pages and widgets normally get separate pending intents,
     * and FLAG_UPDATE_CURRENT only replaces the extras of a matching one.
     */
    private fun buildEventAction(context: Context, widgetId: Int, eventId: Long, eventType: Int, page: Int): PendingIntentInfo {
        val launchIntent = IntentData("com.taltato.hearthstone.action.transfer", context.packageName ?: "")
        launchIntent.putIntExtra("widgetId", widgetId)
        launchIntent.putIntExtra("actionType", 2)              // 事件点击type=2
        launchIntent.putLongExtra("eventId", eventId)          // 事件id
        launchIntent.putIntExtra("eventType", eventType)       // 事件type
        launchIntent.putIntExtra("page", page)                 // 页码
        val cardPendingIntent = PendingIntentInfo.createActivityInfo(
            buildRequestCode(widgetId, 2, eventId, eventType, page),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        cardPendingIntent.setClickCallback(true)
        return cardPendingIntent
    }
    /**
     * Calendar action: actionType 1 and eventType 101, with event id 0 in the request code. page
     * defaults to 0 and is 1 when the action is used from the detail or "more" targets.
     */
    private fun buildCalendarAction(context: Context, widgetId: Int, page: Int = 0): PendingIntentInfo {
        val launchIntent = IntentData("com.taltato.hearthstone.action.transfer", context.packageName ?: "")
        launchIntent.putIntExtra("widgetId", widgetId)
        launchIntent.putIntExtra("actionType", 1)           // 日历click
        launchIntent.putIntExtra("eventType", 101)
        launchIntent.putIntExtra("page", page)              // 页码

        val cardPendingIntent = PendingIntentInfo.createActivityInfo(
            buildRequestCode(widgetId, 1, 0L, 101, page),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        cardPendingIntent.setClickCallback(true)
        return cardPendingIntent
    }
    /**
     * Next page action: actionType 3 and eventType -1. The same extras feed its request code.
     */
    private fun buildNextPageAction(context: Context, widgetId: Int, page: Int): PendingIntentInfo {
        val launchIntent = IntentData("com.taltato.hearthstone.action.transfer", context.packageName ?: "")
        launchIntent.putIntExtra("widgetId", widgetId)
        launchIntent.putIntExtra("actionType", 3)
        launchIntent.putIntExtra("eventType", -1)
        launchIntent.putIntExtra("page", page)

        return PendingIntentInfo.createActivityInfo(
            buildRequestCode(widgetId, 3, 0L, -1, page),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Objects.hash combines the values in order, like Arrays.hashCode. Different tuples usually,
     * but not always, give different codes.
     */
    private fun buildRequestCode(widgetId: Int, actionType: Int, eventId: Long, eventType: Int, page: Int): Int {
        return Objects.hash(widgetId, actionType, eventId, eventType, page)
    }

    /**
     * Partial refresh driven by an action bitmask. It always loads data from cached events and the
     * host bundle. Nothing is pushed when buildPartialCardInfo returns null, and
     * onlyRefreshDataBase is passed straight to partUpdateAppWidget.
     */
    internal suspend fun refreshPartialWidget(
        context: Context,
        widgetId: Int,
        action: Int,
        onlyRefreshDataBase: Boolean = false,
        isDateViewScrolled: Boolean? = null
    ) {
        val cardWidgetManager = container ?: CardWidgetManager.obtain(context.applicationContext)
        val options = withContext(Dispatchers.IO) {
            cardWidgetManager.getWidgetBundle(widgetId)
        }
        val widgetBean = loadDateData(context, widgetId, null)
        val cardInfo = context.packageName?.let { pkgName ->
            buildPartialCardInfo(context, pkgName, options, widgetBean, widgetId, action, isDateViewScrolled)
        }
        cardInfo?.let {
            CardLabLogger.debugTagged(TAG, "partRefresh, widgetId: " + widgetId + ", onlyRefreshDataBase:" + onlyRefreshDataBase)
            cardWidgetManager.partUpdateAppWidget(widgetId, it.json, onlyRefreshDataBase)
        }
    }

    /**
     * Bits: 1 hides the flip view and, on AOD, sets the background that applyCardLayout uses when
     * there is no expired page. 2 plays the tip animation when showTipAnimation is set. 4 starts
     * auto turning when autoTurnPage is set. 0x20 rebuilds the date view with the given scroll
     * state. Each bit applies to both the normal and the AOD card. Returns null if no bit took
     * effect, for example action 2 while showTipAnimation is false.
     */
    private fun buildPartialCardInfo(
        context: Context,
        pkgName: String,
        options: Bundle?,
        widgetBean: DateDataBean,
        widgetId: Int,
        action: Int,
        isDateViewScrolled: Boolean?
    ): CardInfo? {
        val widgetState = DateWidgetState()
        val cardInfo = createCardInfo(widgetId, pkgName, options, widgetBean, widgetState)
        val aodLayoutId = widgetState.endPosition
        CardLabLogger.debugTagged(TAG, "widgetId:" + widgetId + " part refresh, action:" + action + ", showTipAnimation:" + widgetBean.showTipAnimation + ", autoFlipPage:" + widgetBean.autoTurnPage)
        var refreshFlag: Boolean = false
        // 正常
        if (action and 1 != 0) {
            val flipPageView = BaseView(R.id.triangle_flip_page)
            flipPageView.runMethod(
                "setWidgetId", Int::class.java to widgetId,
            )
            flipPageView.runMethod(
                "setShowFlipView", Boolean::class.java to false,
            )
            cardInfo.addViews(flipPageView)
            refreshFlag = true
        }
        if (action and 2 != 0 && widgetBean.showTipAnimation) {
            cardInfo.addViews(buildFlipPageView(widgetId, widgetState.startPosition, false, showPage1 = true, showTipAnimation = true, autoTurnPage = false))
            refreshFlag = true
        }
        if (action and 4 != 0 && widgetBean.autoTurnPage) {
            cardInfo.addViews(buildFlipPageView(widgetId, widgetState.startPosition, false, showPage1 = true, showTipAnimation = false, autoTurnPage = true))

            refreshFlag = true
        }
        if (action and 0x20 != 0) {
            cardInfo.addViews(buildDateViewInfo(context, buildTriangleViewConfig(widgetId, options, false, widgetBean, widgetState, cardInfo), isDateViewScrolled))
            refreshFlag = true
        }

        // AOD
        val aodCardInfo = CardInfo(aodLayoutId, pkgName, "com.taltato.hearthstone.authority.DATE")

        if (action and 1 != 0) {
            val flipPageView = BaseView(R.id.triangle_flip_page)
            flipPageView.runMethod(
                "setWidgetId", Int::class.java to widgetId,
            )
            flipPageView.runMethod(
                "setShowFlipView", Boolean::class.java to false,
            )
            aodCardInfo.addViews(flipPageView)
            // AOD 背景
            aodCardInfo.addViews(ViewGroupView(R.id.fl).apply {
                setBackgroundResource(R.drawable.date_aod_bg)
            })
            refreshFlag = true
        }

        if (action and 2 != 0 && widgetBean.showTipAnimation) {
            aodCardInfo.addViews(
                buildFlipPageView(
                    widgetId = widgetId,
                    height = widgetState.startPosition,
                    isAod = true,
                    showPage1 = true,
                    showTipAnimation = true,
                    autoTurnPage = false
                )
            )
            refreshFlag = true
        }
        if (action and 4 != 0 && widgetBean.autoTurnPage) {
            aodCardInfo.addViews(
                buildFlipPageView(
                    widgetId = widgetId,
                    height = widgetState.startPosition,
                    isAod = true,
                    showPage1 = true,
                    showTipAnimation = false,
                    autoTurnPage = true
                )
            )
            refreshFlag = true
        }
        if (action and 0x20 != 0) {
            Log.d(TAG, "widgetId:" + widgetId + ", ACTION_DATE_VIEW_SCROLL")
            aodCardInfo.addViews(buildDateViewInfo(context, buildTriangleViewConfig(widgetId, options, true, widgetBean, widgetState, aodCardInfo), isDateViewScrolled))
            refreshFlag = true
        }
        cardInfo.setSimpleCard(aodCardInfo)
        return if (refreshFlag) {
            cardInfo
        } else {
            null
        }
    }

    /**
     * The click result carries an "intent" JSON whose "bundle" field is itself a JSON string. It
     * holds the eventType and page extras set by the action builders, and both are reported.
     */
    override fun onViewClick(widgetId: Int, viewId: Int, resultInfo: JsonResult?, hostApiLevel: Int) {
        super.onViewClick(widgetId, viewId, resultInfo, hostApiLevel)
        resultInfo?.getString("intent")?.let {
            // 事件类型，倒数日、日历...
            val jsonObject = JSONObject(JSONObject(it).getString("bundle"))
            val eventType = jsonObject.getInt("eventType")
            val page = jsonObject.getInt("page")
            WidgetAnalytics.reportOnClick(widgetId, page, eventType)
        }
    }

    // 翻页事件
    override fun onPageSelected(widgetId: Int, viewId: Int, position: Int, resultInfo: JsonResult?, hostApiLevel: Int) {
        // Page 0 is reported with 101, the same type the calendar action uses. Other pages report
        // the eventType from the page callback set in buildViewPagerCardInfo.
        super.onPageSelected(widgetId, viewId, position, resultInfo, hostApiLevel)
        // 上报翻页事件
        WidgetAnalytics.reportOnSwipe(widgetId, position, if (position == 0 || resultInfo == null) 101 else resultInfo.getInt("eventType"))
    }
    /**
     * Handles the named callbacks registered in buildDateViewInfo and buildTriangleFlipPage.
     * Method names not listed are left to the base class.
     */
    override fun onCustomCallback(widgetId: Int, method: String, resultInfo: JsonResult?, hostApiLevel: Int) {
        super.onCustomCallback(widgetId, method, resultInfo, hostApiLevel)
        when (method) {
            "scrollStateChangeListener" -> {
                // 缓存滚动状态
                val isScrolled = resultInfo?.getJsonObject()?.getBoolean("is_scrolled") ?: false
                // The new state is cached and at once applied through a 0x20 partial update, so
                // both cards draw the same scroll position. When scrolled, the swipe is reported
                // as position 1 with the callback's eventType; otherwise as position 0 with 101.
                scrollStateMap[widgetId] = isScrolled
                context?.let { ctx ->
                    AppDispatchers.scope().launch {
                        refreshPartialWidget(ctx, widgetId, 0x20, isDateViewScrolled = isScrolled)
                    }
                }
                resultInfo?.getString("intent")?.let {
                    // 事件类型，倒数日、日历...
                    val jsonObject = JSONObject(JSONObject(it).getString("bundle"))
                    val eventType = if (!isScrolled) 101 else {
                        jsonObject.getInt("eventType")
                    }
                    WidgetAnalytics.reportOnSwipe(widgetId, if (isScrolled) 1 else 0, if (isScrolled) eventType else 101)
                }
            }

            "flipPageFinishListener" -> {
                // A finished flip hides the flip view through bit 1.
                context?.let { ctx ->
                    // 自动翻页结束
                    AppDispatchers.scope().launch {
                        refreshPartialWidget(ctx, widgetId, 1)
                    }
                }
            }

            "holidayClickListener",
            "moreClickListener",
            "dateClickListener" -> {
                // Click callbacks report page and eventType from the pending intent's bundle, the
                // same way as onViewClick.
                resultInfo?.getString("intent")?.let {
                    val jsonObject = JSONObject(JSONObject(it).getString("bundle"))
                    // 事件类型，倒数日、日历...
                    val eventType = jsonObject.getInt("eventType")
                    // 事件所在页
                    val page = jsonObject.getInt("page")
                    Log.d(TAG, " onCustom method:" + method + ", click page:" + page + ",eventType:" + eventType)
                    WidgetAnalytics.reportOnClick(widgetId, page, eventType)
                }
            }
        }
    }
    /**
     * The id joins resumeWidgetSet before any rebuild, so an auto turn built below can start
     * animating. If the day changed or an observer registration changed, all widgets are refreshed
     * with a forced event reload. Otherwise, the midnight handler is armed when the host lacks
     * midnight support, and this widget gets a partial update with bit 2 or 4.
     */
    override fun onHostViewResumed(widgetId: Int, hostApiLevel: Int) {
        super.onHostViewResumed(widgetId, hostApiLevel)
        resumeWidgetSet.add(widgetId)
        CardLabLogger.debugTagged(TAG, "onHostViewResumed, resumeWidgetSet:" + resumeWidgetSet)
        val permissionChanged = updateContentObservers()
        context?.let { ctx ->
            AppDispatchers.scope().launch {
                val dateData = loadDateData(ctx, widgetId, null)
                // dateData is used only to read autoTurnPage in the other branch. The full refresh
                // loads its own data.
                if (isDateChanged() || permissionChanged) {
                    refreshAllWidgets(ctx, null, refreshDateEvent = true)
                    CardLabLogger.debugTagged(TAG, "onHostViewResumed isNewDay or permissionChanged refreshAllWidget")
                } else {
                    if (!supportMidNight) {
                        // The handler is created once, on the main looper, and reused for later
                        // resumes.
                        midnightHandler = midnightHandler ?: ProviderHandler(Looper.getMainLooper(), this@DateProvider)
                        scheduleZeroRefresh()
                    }
                    // 非自动翻页时播放提示动画，否则执行自动翻页
                    if (!dateData.autoTurnPage) {
                        refreshPartialWidget(ctx, widgetId, 2, false)
                    } else {
                        refreshPartialWidget(ctx, widgetId, 4, false)
                    }
                }
            }
        }
    }
    /**
     * Removing the id stops later builds from starting the auto flip for this widget.
     */
    override fun onHostViewStopped(widgetId: Int, hostApiLevel: Int) {
        super.onHostViewStopped(widgetId, hostApiLevel)
        resumeWidgetSet.remove(widgetId)
        CardLabLogger.debugTagged(TAG, "onHostViewStopped, resumeWidgetSet:" + resumeWidgetSet)
    }

    /**
     * Stamps lastDate first so that a resume right after attaching sees no day change. It then
     * refreshes all widgets at once using cached events.
     */
    override fun onAttachWidget(widgetId: Int, hostApiLevel: Int) {
        super.onAttachWidget(widgetId, hostApiLevel)
        CardLabLogger.debugTagged(TAG, "widgetId:" + widgetId.toString() + ", onAlarmWakeup")
        lastDate = DateUtils.obtainDateTimeInChina(System.currentTimeMillis())
        refreshWithDelay(0L, false)
    }

    // 定时刷新：不支持零点闹钟且日期变化时刷新全部卡片
    override fun onPeriodRefresh(widgetId: Int, hostApiLevel: Int) {
        super.onPeriodRefresh(widgetId, hostApiLevel)
        if (!supportMidNight && isDateChanged()) {
            context?.let {
                AppDispatchers.scope().launch {
                    // lastDate is stamped before the refresh, and updateCardWidget stamps it again
                    // for each widget.
                    lastDate = DateUtils.obtainDateTimeInChina(System.currentTimeMillis())
                    refreshAllWidgets(it, null, refreshDateEvent = false)
                }
            }
        }
    }
    /**
     * Compares day strings, not timestamps, so any change of calendar day since the last stamp
     * counts, while different times on the same day do not.
     */
    private fun isDateChanged(): Boolean = lastDate != DateUtils.obtainDateTimeInChina(System.currentTimeMillis())

    /**
     * Clears per-widget memory and the stored time. Once no date widgets remain, pending midnight
     * messages are dropped so no refresh fires with nothing to show.
     */
    override fun onWidgetDelete(widgetId: Int) {
        super.onWidgetDelete(widgetId)
        resumeWidgetSet.remove(widgetId)
        scrollStateMap.remove(widgetId)
        CardLabLogger.debugTagged(TAG, "onWidgetDelete resumeWidgetSet:" + resumeWidgetSet)
        AppDispatchers.scope().launch {
            val context = context ?: return@launch
            DateSettingRepo.clearDateTime(context, widgetId)
            getWidgetIds(context).let {
                // 没有任何日期 widget 时清除消息队列
                if (it.isEmpty()) {
                    midnightHandler?.removeCallbacksAndMessages(null)
                }
            }
        }
    }

    /**
     * Refreshes only this widget, with extras as its options and events from the cache.
     */
    override fun onWidgetRequestUpdate(widgetId: Int, extras: Bundle?, hostApiLevel: Int) {
        CardLabLogger.debugTagged(TAG, " onWidgetRequestUpdate, widgetId:" + widgetId + ", hostApiLevel:" + hostApiLevel)
        requestWidgetUpdate(widgetId, extras, null)
    }

    /**
     * Uses the new options directly, so the host bundle is not fetched.
     */
    override fun onWidgetSizeChanged(widgetId: Int, options: Bundle?, hostApiLevel: Int) {
        AppDispatchers.scope().launch {
            context?.let {
                CardLabLogger.debugTagged(TAG, "widgetId:" + widgetId + " onWidgetSizeChange")
                refreshWidget(it, widgetId, options, null)
            }
        }
    }

    /**
     * Holds everything one page build needs. equals, hashCode and toString cover all eleven
     * constructor values, the same way a data class would.
     */
    class TriangleViewConfig(
        val widgetId: Int,
        val width: Int,
        val height: Int,
        val options: Bundle?,
        val cardInfo: CardInfo,
        val configBean: DateDataBean,
        val expireDatePageInfo: DatePageInfo?,
        val hasEventFlag: Boolean,
        val dateEventList: List<DateEventInfo>?,
        val isAod: Boolean,
        val showTipAnimation: Boolean
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TriangleViewConfig) return false
            return this.widgetId == other.widgetId && this.width == other.width && this.height == other.height && this.options == other.options && this.cardInfo == other.cardInfo && this.configBean == other.configBean && this.expireDatePageInfo == other.expireDatePageInfo && this.hasEventFlag == other.hasEventFlag && this.dateEventList == other.dateEventList && this.isAod == other.isAod && this.showTipAnimation == other.showTipAnimation
        }

        override fun hashCode(): Int {
            // Standard 31-multiplier combination in constructor order; null values contribute 0.
            return (((((((((widgetId.hashCode() * 31 + width.hashCode()) * 31 + height.hashCode()) * 31 + (options?.hashCode() ?: 0)) * 31 + cardInfo.hashCode()) * 31 + configBean.hashCode()) * 31 + (expireDatePageInfo?.hashCode() ?: 0)) * 31 + hasEventFlag.hashCode()) * 31 + (dateEventList?.hashCode() ?: 0)) * 31 + isAod.hashCode()) * 31 + showTipAnimation.hashCode()
        }

        override fun toString(): String {
            return "TriangleViewConfig(widgetId=$widgetId, width=$width, height=$height, options=$options, cardInfo=$cardInfo, configBean=$configBean, expireDatePageInfo=$expireDatePageInfo, hasEventFlag=$hasEventFlag, dateEventList=$dateEventList, isAod=$isAod, showTipAnimation=$showTipAnimation)"
        }
    }
    /**
     * Both settings methods check observer registration again and refresh all widgets from cached
     * events. The changed settings are read again in loadDateData. Any other method goes to the
     * base class.
     */
    override fun call(authority: String, method: String, arg: String?, extras: Bundle?): Bundle? {
        when (method) {
            "DateSettingsChange" -> {
                updateContentObservers()
                context?.let { ctx ->
                    AppDispatchers.scope().launch {
                        refreshAllWidgets(ctx, null, refreshDateEvent = false)
                    }
                }
                return null
            }

            "AutoFlipAnimation" -> {
                updateContentObservers()
                context?.let { ctx ->
                    AppDispatchers.scope().launch {
                        refreshAllWidgets(ctx, null, refreshDateEvent = false)
                    }
                }
                return null
            }
        }
        return super.call(authority, method, arg, extras)
    }
    // 检查和更新ContentObserver，返回注册状态是否变化
    private fun updateContentObservers(): Boolean {
        // Without a context, both permissions count as missing. The unregister branches then do
        // nothing as well, because they need the content resolver.
        val permissions = context?.let { ctx ->
            ctx.hasPermission("android.permission.READ_CALENDAR") to ctx.hasPermission("android.permission.READ_CONTACTS")
        } ?: (false to false)
        val hasCalendar = permissions.first
        val hasContacts = permissions.second
        // States before any change, compared with the new ones at the end. Example: newly granted
        // calendar permission registers the calendar observer, the method returns true, and
        // onHostViewResumed refreshes all widgets with a forced reload.
        val oldCalendarState = calendarObserverRegistered
        val oldContactsState = contactsObserverRegistered
        if (hasCalendar) {
            context?.contentResolver?.let { contentResolver ->
                if (!calendarObserverRegistered) {
                    CardLabLogger.debugTagged(TAG, "register calendarObserver")
                    calendarObserverRegistered = true
                    try {
                        // The calendar observer watches the Events content URI, and the contacts
                        // observer below watches RawContacts.
                        contentResolver.registerContentObserver(CalendarContract.Events.CONTENT_URI, false, calendarObserver)
                    } catch (it: Throwable) {
                        CardLabLogger.infoTagged(TAG, "register calendarObserver error, it:" + it)
                    }
                }
            }
        } else {
            context?.contentResolver?.let { contentResolver ->
                if (calendarObserverRegistered) {
                    CardLabLogger.debugTagged(TAG, "unregister  calendarObserver")
                    if (calendarObserverRegistered) {
                        try {
                            contentResolver.unregisterContentObserver(calendarObserver)
                        } catch (ignore: Throwable) {
                        }
                    }
                    calendarObserverRegistered = false
                }
            }
        }

        if (hasContacts) {
            context?.contentResolver?.let { contentResolver ->
                if (!contactsObserverRegistered) {
                    CardLabLogger.debugTagged(TAG, "register ConstantObserver")
                    contactsObserverRegistered = true
                    try {
                        contentResolver.registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, false, contactsObserver)
                    } catch (it: Throwable) {
                        CardLabLogger.infoTagged(TAG, "register contentObserver error, it:" + it)
                    }
                }
            }
        } else {
            context?.contentResolver?.let { contentResolver ->
                if (contactsObserverRegistered) {
                    CardLabLogger.debugTagged(TAG, "unregister ConstantObserver")
                    if (contactsObserverRegistered) {
                        try {
                            contentResolver.unregisterContentObserver(contactsObserver)
                        } catch (ignore: Throwable) {
                        }
                    }
                    contactsObserverRegistered = false
                }
            }
        }
        return oldContactsState != contactsObserverRegistered || oldCalendarState != calendarObserverRegistered
    }

    /**
     * Registers observers for permissions already granted, launches a day-change refresh, and
     * reads whether the host supports "midnightAlarm".
     */
    override fun onCreate(): Boolean {
        val result = super.onCreate()
        updateContentObservers()
        refreshOnMidnight()
        val cardWidgetManager = container
        supportMidNight = cardWidgetManager?.isApiSupported("midnightAlarm") ?: false
        CardLabLogger.debugTagged(TAG, "onCreate, mCardWidgetManager:" + cardWidgetManager + " , supportMidNight:" + supportMidNight)
        return result
    }
    // 跨天时刷新全部卡片
    fun refreshOnMidnight() {
        // Public so that ProviderHandler can call it. It refreshes only when the day string has
        // moved since lastDate, so a message that arrives before the boundary does nothing.
        AppDispatchers.scope().launch {
            context?.let { ctx ->
                if (isDateChanged()) {
                    CardLabLogger.debugTagged(TAG, "startZeroRefreshTaskIfNeed start refresh")
                    refreshAllWidgets(ctx, null, refreshDateEvent = false)
                }
            }
        }
    }

    /**
     * Immediate variant of refreshAllWidgetsDelayed with no wait.
     */
    private suspend fun refreshAllWidgets(context: Context, options: Bundle?, refreshDateEvent: Boolean) {
        refreshAllWidgetsDelayed(context = context, delayTime = 0L, options = options, refreshDateEvent = refreshDateEvent)
    }

    // 请求日历事件、联系人事件，同一年内复用缓存
    private fun getDateEvents(context: Context, refreshDateEvent: Boolean): List<DateEventInfo> {
        // Fetches again when forced, when the cache is empty, or when the cache year differs from
        // now; with no cache the fetch time is -1. Reusing the cache keeps the original fetch
        // time, so the year check still measures from the real fetch. A null repository result is
        // stored as an empty list, which triggers a fetch next time.
        dateEventRepository = dateEventRepository ?: CalendarDataManager(context)
        val result: List<DateEventInfo>
        val cache: Pair<Long, List<DateEventInfo>>? = lastDateEvents
        val lastFetchTime = cache?.first ?: -1
        val cachedEvents: List<DateEventInfo> = cache?.second ?: mutableListOf()
        val currentTime = System.currentTimeMillis()
        if (refreshDateEvent || cachedEvents.isEmpty() || !DateUtils.isSameYear(lastFetchTime, currentTime)) {
            result = dateEventRepository?.obtainDateEvents(context) ?: mutableListOf()
            lastDateEvents = currentTime to result
        } else {
            lastDateEvents = lastFetchTime to cachedEvents
            result = cachedEvents
        }
        return result
    }

    // 依次取出 source 2 的非 102 事件、source 2 的 102 事件和 source 1 事件
    private fun pickPrimaryEvents(remainingEventList: List<DateEventInfo>?): Pair<DateEventInfo?, DateEventInfo?> {
        // Each slot takes the first matching event, because a non-matching event assigns null to a
        // slot that is still null. Once all three are found, it returns the non-102 source 2 event
        // with the source 1 event. Otherwise it prefers the non-102 source 2 event over the 102
        // one. Example: [source 2 type 102, source 1] returns (the 102 event, the source 1 event),
        // and callers then pick the source 1 event.
        var contactEvent: DateEventInfo? = null
        var contactHolidayEvent: DateEventInfo? = null
        var calendarEvent: DateEventInfo? = null
        if (remainingEventList != null) {
            for (event in remainingEventList) {
                if (contactEvent == null) {
                    contactEvent = if (event.source == 2 && event.eventType != 102) event else null
                }
                if (contactHolidayEvent == null) {
                    contactHolidayEvent = if (event.source == 2 && event.eventType == 102) event else null
                }
                if (calendarEvent == null) {
                    calendarEvent = if (event.source == 1) event else null
                }
                if (contactHolidayEvent != null && contactEvent != null && calendarEvent != null) {
                    return contactEvent to calendarEvent
                }
            }
        }
        return (contactEvent ?: contactHolidayEvent) to calendarEvent
    }

    /**
     * The message is posted for the exact time left, for example 300,000 ms with five minutes to
     * go. With ten minutes or more left, nothing is posted now, and a later resume tries again.
     */
    private fun scheduleZeroRefresh() {
        val millisToNextDay = DateUtils.obtainMillisToNextDay()
        zeroRefreshJob?.cancel()
        // 小于10分钟发起轮询
        if (millisToNextDay < 1000L * 60 * 10) {
            CardLabLogger.debugTagged(TAG, "startZeroRefreshTaskIfNeed start task")
            midnightHandler?.let {
                // 保证消息队列中只有一个消息
                it.removeMessages(UPDATE_WIDGET)
                it.sendEmptyMessageDelayed(UPDATE_WIDGET, millisToNextDay)
            }
        }
    }
    // 声明静态的 Handler 子类
    class ProviderHandler(looper: Looper, provider: DateProvider) : Handler(looper) {
        /**
         * Holds the provider weakly so that queued messages on the main looper do not keep it
         * alive. A cleared reference makes the message do nothing.
         */
        private val provider = WeakReference(provider)
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                UPDATE_WIDGET -> {
                    NtWidgetLog.info("DateProvider handle message UPDATE_WIDGET: weakRef = ${provider.get()}")
                    provider.get()?.refreshOnMidnight()
                }
            }
        }
    }

    companion object {
        private const val TAG = "DateProvider"
        /**
         * Message code for the midnight refresh, used by scheduleZeroRefresh when posting and
         * removing messages and by ProviderHandler when dispatching.
         */
        private const val UPDATE_WIDGET = 273
    }
}

/*
 * Sends analytics events for photo widget actions. Each track method fills a new Bundle and hands
 * it with an event name to AnalyticsTracker.logEvent. The Bundle holds the widget id, or a share
 * id for the two share counters, plus at most one more value. The nested interfaces hold only
 * constants: event names, Bundle keys, and the integer codes stored under those keys. No state is
 * kept between calls, so the methods can be called in any order.
 */
package com.taltato.hearthstone.photo.utils

import android.os.Bundle
import app.analytics.AnalyticsTracker

object PhotoEventTracker {

    /**
     * Event names passed as the first argument of logEvent; the string value, not the constant
     * name, is what logEvent receives.
     */
    interface Event {
        companion object {
            const val EVENT_GRAYSCALE_SETTING = "photo_grayscale_preview_setting"
            const val EVENT_FRAME_SETTING = "photo_frame_setting"
            const val EVENT_ON_CLICK = "photo_on_click"
            const val EVENT_SHUFFLE_SETTING = "photo_shuffle_setting"

            // share
            const val EVENT_SHARE_PHOTO_CURRENT_COUNT = "shared_photo_current_count"
            const val EVENT_SHARE_PHOTO_FIRST_COUNT = "shared_photo_first_count"

            // enlarge
            const val EVENT_ENLARGE_PHOTO_CLICK = "enlarge_photo_click"

            // download
            const val EVENT_DOWNLOAD_PHOTO_CLICK = "download_photo_click"

            // delete
            const val EVENT_DELETE_PHOTO_CLICK = "delete_photo_click"

            // add
            const val EVENT_ADD = "photo_add"
            const val EVENT_ADD_PHOTO_BUTTON_CLICK = "add_photo_button_click"
            const val EVENT_ADD_PHOTO_ENTER_CLICK = "add_photo_enter_click"
        }
    }

    /**
     * Bundle keys. Some strings differ from their constant names: LABEL_SHARE_ID writes
     * "shared_id" and LABEL_ENLARGE_WAY writes "enter_way".
     */
    interface Label {
        companion object {
            const val LABEL_WIDGET_ID = "widget_id"
            const val LABEL_IS_ENABLED = "is_enabled"
            const val LABEL_MODE = "mode"
            const val LABEL_URL = "url"
            const val LABEL_SHARE_ID = "shared_id"
            const val LABEL_COUNT = "count"
            const val LABEL_ENLARGE_WAY = "enter_way"
            const val LABEL_VALUE = "value"
            const val LABEL_ADD_WAY = "add_way"
            const val LABEL_ADD_PHOTO_ENTER = "add_photo_enter"
        }
    }

    /**
     * Integer codes in groups that reuse the same numbers. For example, 1 is ON, HOURLY,
     * ENLARGE_BY_PREVIEW, WAY_PHOTO or ENTRY_SHARE_SHEET, and only the key it is stored under
     * tells which.
     */
    interface LabelValue {
        companion object {
            const val OFF = 0
            const val ON = 1

            const val ON_UNLOCK = 0
            const val HOURLY = 1
            const val DAILY = 2

            const val ENLARGE_BY_WIDGET = 0
            const val ENLARGE_BY_PREVIEW = 1

            const val WAY_CAMERA = 0
            const val WAY_PHOTO = 1

            const val ENTRY_LAUNCHER_SHORTCUT = 0
            const val ENTRY_SHARE_SHEET = 1
            const val ENTRY_WIDGET_SETTING = 2
        }
    }

    /**
     * addWay is written as given; nothing here checks it against the LabelValue codes.
     */
    fun trackAddPhotoButtonClick(widgetId: Int, addWay: Int) {
        val params = Bundle().apply {
            putInt(Label.LABEL_WIDGET_ID, widgetId)
            putInt(Label.LABEL_ADD_WAY, addWay)
        }
        AnalyticsTracker.logEvent(Event.EVENT_ADD_PHOTO_BUTTON_CLICK, params)
    }

    fun trackAddPhotoEnterClick(widgetId: Int, entry: Int) {
        val params = Bundle().apply {
            putInt(Label.LABEL_WIDGET_ID, widgetId)
            putInt(Label.LABEL_ADD_PHOTO_ENTER, entry)
        }
        AnalyticsTracker.logEvent(Event.EVENT_ADD_PHOTO_ENTER_CLICK, params)
    }

    fun trackDeletePhotoClick(widgetId: Int) {
        val params = Bundle().apply {
            putInt(Label.LABEL_WIDGET_ID, widgetId)
        }
        AnalyticsTracker.logEvent(Event.EVENT_DELETE_PHOTO_CLICK, params)
    }

    fun trackDownloadPhotoClick(widgetId: Int) {
        val params = Bundle().apply {
            putInt(Label.LABEL_WIDGET_ID, widgetId)
        }
        AnalyticsTracker.logEvent(Event.EVENT_DOWNLOAD_PHOTO_CLICK, params)
    }

    fun trackEnlargePhotoClick(widgetId: Int, enlargeWay: Int) {
        val params = Bundle().apply {
            putInt(Label.LABEL_WIDGET_ID, widgetId)
            putInt(Label.LABEL_ENLARGE_WAY, enlargeWay)
        }
        AnalyticsTracker.logEvent(Event.EVENT_ENLARGE_PHOTO_CLICK, params)
    }

    /**
     * value goes under the generic "value" key with no conversion, so its meaning depends entirely
     * on the caller.
     */
    fun trackPhotoAdd(widgetId: Int, value: Int) {
        val params = Bundle().apply {
            putInt(Label.LABEL_WIDGET_ID, widgetId)
            putInt(Label.LABEL_VALUE, value)
        }
        AnalyticsTracker.logEvent(Event.EVENT_ADD, params)
    }

    /**
     * The Boolean becomes an Int, true giving ON (1) and false OFF (0). It is stored under the
     * same "is_enabled" key the grayscale event uses, so only the event name tells the two apart.
     */
    fun trackPhotoFrameSetting(widgetId: Int, isOn: Boolean) {
        val params = Bundle().apply {
            putInt(Label.LABEL_WIDGET_ID, widgetId)
            putInt(Label.LABEL_IS_ENABLED, if (isOn) LabelValue.ON else LabelValue.OFF)
        }
        AnalyticsTracker.logEvent(Event.EVENT_FRAME_SETTING, params)
    }

    fun trackPhotoGrayscaleSetting(widgetId: Int, isOn: Boolean) {
        val params = Bundle().apply {
            putInt(Label.LABEL_WIDGET_ID, widgetId)
            putInt(Label.LABEL_IS_ENABLED, if (isOn) LabelValue.ON else LabelValue.OFF)
        }
        AnalyticsTracker.logEvent(Event.EVENT_GRAYSCALE_SETTING, params)
    }

    /**
     * url is stored with putString; every other field sent with a widget id is an Int.
     */
    fun trackPhotoOnClick(widgetId: Int, url: String) {
        val params = Bundle().apply {
            putInt(Label.LABEL_WIDGET_ID, widgetId)
            putString(Label.LABEL_URL, url)
        }
        AnalyticsTracker.logEvent(Event.EVENT_ON_CLICK, params)
    }

    /**
     * mode is passed straight through, for example 2 for DAILY; a value outside 0 to 2 would still
     * be logged unchanged.
     */
    fun trackPhotoShuffleSetting(widgetId: Int, mode: Int) {
        val params = Bundle().apply {
            putInt(Label.LABEL_WIDGET_ID, widgetId)
            putInt(Label.LABEL_MODE, mode)
        }
        AnalyticsTracker.logEvent(Event.EVENT_SHUFFLE_SETTING, params)
    }

    /**
     * The share counters carry no widget id and are keyed by the shareId string instead. The
     * first-count method below builds the identical Bundle under a different event name.
     */
    fun trackSharedPhotoCurrentCount(shareId: String, count: Int) {
        val params = Bundle().apply {
            putString(Label.LABEL_SHARE_ID, shareId)
            putInt(Label.LABEL_COUNT, count)
        }
        AnalyticsTracker.logEvent(Event.EVENT_SHARE_PHOTO_CURRENT_COUNT, params)
    }

    fun trackSharedPhotoFirstCount(shareId: String, count: Int) {
        val params = Bundle().apply {
            putString(Label.LABEL_SHARE_ID, shareId)
            putInt(Label.LABEL_COUNT, count)
        }
        AnalyticsTracker.logEvent(Event.EVENT_SHARE_PHOTO_FIRST_COUNT, params)
    }
}

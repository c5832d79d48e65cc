/*
 * Base ContentProvider that widget hosts talk to only through call(). The table operations are
 * sealed off and return nothing. Known query method names get an immediate Bundle reply, and other
 * method names that carry a widget id become a Message for a Handler on the main looper.
 * Asynchronous events travel call() → methodToWhat() → MessageHandler.handleMessage() → a
 * companion dispatch function → a private handle method that unpacks the Bundle → an open or
 * abstract on* callback that subclasses override. The widget id rides in Message.arg1 and the
 * extras Bundle in Message.obj, and onCreate must have built the handler before any event can be
 * delivered.
 */
package card.provider

import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.res.Configuration
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import app.cardbind.CardWidgetManager
import app.intent.BroadcastEvent
import app.player.JsonResult
import com.taltato.cardservice.ShareStickerInfo
import widget.settings.NtWidgetLog

/**
 * The base card provider to be extended for creating card provider classes
 */
abstract class BaseCardProvider : ContentProvider() {
    /**
     * Built on first read of container, not in onCreate. Kotlin's default synchronized lazy runs
     * the initializer once even if several threads read container at the same time. It holds null
     * when the provider has no context at that moment.
     */
    private val containerLazy = lazy {
        createCardContainer(this)
    }

    /**
     * Stays null if onCreate found no context; call() then silently drops every asynchronous event
     * through the safe call on handler.
     */
    private var handler: MessageHandler? = null

    /**
     * Runs on the main looper, so all on* event callbacks execute on the main thread one at a
     * time, in the order call() posted them, whichever thread the call arrived on. A what with no
     * branch, such as the 0 returned for an unknown method name, is ignored.
     */
    inner class MessageHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Click, long click and check change share one handler because each needs a view
                // id but no position.
                MSG_ACTION_CLICK, MSG_ACTION_LONG_CLICK, MSG_ACTION_CHECK_CHANGE ->
                    dispatchViewClick(this@BaseCardProvider, msg)

                // These three also need a position, so they share the item handler, which splits
                // them again by what.
                MSG_ACTION_LIST_ITEM_CLICK, MSG_ACTION_LIST_ITEM_LONG_CLICK, MSG_ACTION_PAGE_SELECTED ->
                    dispatchItemClickOrPageSelected(this@BaseCardProvider, msg)

                MSG_CUSTOM_ACTION ->
                    dispatchCustom(this@BaseCardProvider, msg)

                MSG_WIDGET_SIZE_CHANGE ->
                    dispatchWidgetSizeChanged(this@BaseCardProvider, msg)

                // Update and delete share one handler because both may arrive without extras; the
                // handler splits them again by what.
                MSG_UPDATE_APP_WIDGET, MSG_DELETE_APP_WIDGET ->
                    dispatchWidgetRequestUpdate(this@BaseCardProvider, msg)

                MSG_ACTION_REFRESH ->
                    dispatchCardRefresh(this@BaseCardProvider, msg)

                MSG_BROADCAST_RECEIVE ->
                    dispatchBroadcastReceive(this@BaseCardProvider, msg)

                MSG_ANIMATION_START ->
                    dispatchAnimationStart(this@BaseCardProvider, msg)

                MSG_ANIMATION_END ->
                    dispatchAnimationEnd(this@BaseCardProvider, msg)

                // An alarm wakeup reaches subclasses as onAttachWidget.
                MSG_ALARM_WAKEUP ->
                    dispatchAttachWidget(this@BaseCardProvider, msg)

                // A theme colour change reaches subclasses as onLayoutChange, together with the
                // whole extras Bundle.
                MSG_THEME_COLOR_CHANGE ->
                    dispatchLayoutChange(this@BaseCardProvider, msg)

                // All five BrareFen kinds go to one handler that splits them again by what.
                MSG_NOTIFY_SHARE_WIDGET_UPLOAD_RES, MSG_NOTIFY_SHARE_WIDGET_UPLOAD_DATA,
                MSG_NOTIFY_SHARE_WIDGET_CREATE_BY_SHARE_ID, MSG_NOTIFY_SHARE_WIDGET_STATE_CHANGE,
                MSG_ACTION_ADD_OR_REMOVE_SHARE_WIDGET -> dispatchBrareFenEvent(this@BaseCardProvider, msg)

                MSG_CARD_CONFIG_UPDATE -> dispatchConfigUpdate(this@BaseCardProvider, msg)

                MSG_ADD_OR_UPDATE_STICKER -> dispatchAddOrUpdateSticker(this@BaseCardProvider, msg)
            }
        }
    }

    /**
     * Returns null when the provider had no context on first access; later reads return the same
     * cached value, null included.
     */
    protected val container: CardWidgetManager?
        get() = containerLazy.value

    /**
     * Uses the main looper so event handling never runs on the thread that made the call.
     * Returning true reports a successful start even when no context was available and no handler
     * was built.
     */
    override fun onCreate(): Boolean {
        context?.let {
            handler = MessageHandler(it.mainLooper)
        }
        return true
    }

    /**
     * This method and the getType, insert, delete and update overrides below are final and return
     * null or 0, so subclasses cannot expose rows and call() is the only entry point that does
     * work.
     */
    final override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        return null
    }

    final override fun getType(uri: Uri): String? {
        return null
    }

    final override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    final override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    final override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    /**
     * Where widgetId is used it must be a decimal integer string, because toInt() throws
     * NumberFormatException otherwise. Query methods return their Bundle directly. Every other
     * path, including a pending-intent request that yields null, ends at super.call, which in
     * ContentProvider returns null.
     */
    override fun call(method: String, widgetId: String?, extras: Bundle?): Bundle? {
        NtWidgetLog.instance.info("Client", "Receive method call: $method, widgetId = $widgetId")
        when (method) {
            // The PendingIntent is created with this provider's context, so its creatorPackage is
            // this app. When getPendingIntent yields null, the case falls through to super.call.
            METHOD_GET_PENDING_INTENT -> {
                getPendingIntent(extras)?.let { pIntent ->
                    NtWidgetLog.instance.info("Client", "Create pending intent with clientContext, pIntent: ${pIntent.creatorPackage}")
                    val data = Bundle()
                    data.putParcelable(KEY_REMOTE_PENDING_INTENT, pIntent)
                    return data
                }
            }

            // Answers both levels in one Bundle; with the base getters a caller reads 0 for each.
            METHOD_GET_SHARE_API_LEVEL -> {
                return Bundle().apply {
                    putInt(KEY_SHARE_API_LEVEL, getShareApiLevel())
                    putInt(KEY_MIN_SERVICE_SHARE_API_LEVEL, getMinServiceShareApiLevel())
                }
            }
            // Without a widget id this case returns nothing itself, so the caller gets
            // super.call's result. A null config from the subclass is stored as a null string
            // under KEY_WIDGET_CONFIG.
            METHOD_GET_SHARE_WIDGET_CONFIG -> {
                widgetId?.let {
                    return Bundle().apply {
                        putString(KEY_WIDGET_CONFIG, getBrareFenConfig(it.toInt(), extras))
                    }
                }
            }
            // Needs both a widget id and a KEY_WIDGET_CONFIG_KEY string in extras. When the key is
            // absent, the return yields null directly. When the widget id is absent, the case
            // falls through to super.call.
            METHOD_GET_WIDGET_CONFIG_INFO -> {
                widgetId?.let { wid ->
                    return extras?.getString(KEY_WIDGET_CONFIG_KEY)
                        ?.let { getWidgetConfigInfo(wid.toInt(), it, extras) }
                }
            }
            // Unlike the other queries, this one passes a missing widget id on as null instead of
            // skipping the call, so getSupportAccountDataSync must accept null; the base answer is
            // false.
            METHOD_GET_CARD_ACCOUNT_DATA_SYNC ->
                return Bundle().apply {
                    putBoolean(KEY_CARD_ACCOUNT_DATA_SYNC, getSupportAccountDataSync(widgetId?.toInt(), extras))
                }

            // The share sheet names the widget in the extras, not in the call's argument.
            "call_method_add_or_update_sticker" ->
                extras?.getParcelable("key_share_Sticker_info", ShareStickerInfo::class.java)
                    ?.let { addOrUpdateSticker(extras.getInt("key_widget_Id", -1), it) }

            else -> {
                // A call naming no widget has nothing to dispatch.
                if (!widgetId.isNullOrEmpty()) {
                    // Message.obtain takes a Message from the shared pool; arg1 carries the
                    // numeric widget id and obj the extras, and the handle methods read both back.
                    // For example, method "actionClick" with widgetId "12" becomes what 1 and arg1
                    // 12, and later calls onViewClick(12, ...).
                    val message = Message.obtain()
                    message.arg1 = widgetId.toInt()
                    message.obj = extras
                    // An unrecognised method maps to 0, which handleMessage matches to nothing, so
                    // the message is posted and then dropped.
                    message.what = methodToWhat(method)
                    // Returns before the event is handled; for these methods the caller only ever
                    // sees super.call's result.
                    handler?.sendMessage(message)
                }
            }
        }
        return super.call(method, widgetId, extras)
    }

    /**
     * called when there's a view in the widget that has a click action.
     */
    open fun onViewClick(widgetId: Int, viewId: Int, resultInfo: JsonResult?, apiLevel: Int) {}

    /**
     * called when there is a view in widget that has checkable action.
     * @param widgetId the id of the widget
     * @param viewId the id of target view
     * @param isChecked the checked state of target view
     * @param resultInfo result info
     * @param apiLevel protocol api level of client
     */
    open fun onCheckChange(widgetId: Int, viewId: Int, isChecked: Boolean, resultInfo: JsonResult?, apiLevel: Int) {}

    /**
     * called when a list item that has a click action is clicked
     * @param widgetId the id of the widget
     * @param viewId the id of target view
     * @param position position of target item
     * @param resultInfo result info
     * @param apiLevel protocol api level of client
     */
    open fun onListItemClick(widgetId: Int, viewId: Int, position: Int, resultInfo: JsonResult?, apiLevel: Int) {}

    /**
     * called when a list item that has a long click action is long clicked
     * @param widgetId the id of the widget
     * @param viewId the id of target view
     * @param position position of target item
     * @param resultInfo result info
     * @param apiLevel protocol api level of client
     */
    open fun onListItemLongClick(widgetId: Int, viewId: Int, position: Int, resultInfo: JsonResult?, apiLevel: Int) {}

    /**
     * called when there is a view in widget has a long click action.
     * @param widgetId the id of the widget
     * @param viewId the id of target view
     * @param resultInfo result info
     * @param apiLevel protocol api level of client
     */
    open fun onViewLongClick(widgetId: Int, viewId: Int, resultInfo: JsonResult?, apiLevel: Int) {}

    /**
     * called when page of view pager changed
     * @param widgetId the id of the widget
     * @param viewId the id of view pager
     * @param position position of current item
     * @param resultInfo result info
     * @param apiLevel protocol api level of client
     */
    open fun onPageSelected(widgetId: Int, viewId: Int, position: Int, resultInfo: JsonResult?, apiLevel: Int) {}

    /**
     * called when an alarm wakeup is delivered to the widget.
     * @param widgetId The id of the widget.
     */
    open fun onAttachWidget(widgetId: Int, apiLevel: Int) {}

    /**
     * called when the host reports the end of an animation.
     * @param widgetId The id of the widget.
     */
    open fun onAnimationEnd(widgetId: Int, apiLevel: Int) {}

    /**
     * called when a widget requests an update.
     * @param widgetId The id of the widget.
     * @param extras data
     */
    abstract fun onWidgetRequestUpdate(widgetId: Int, extras: Bundle?, apiLevel: Int)

    /**
     * called when the widget size changed.
     * @param widgetId The id of the widget.
     * @param extras Options
     */
    abstract fun onWidgetSizeChanged(widgetId: Int, extras: Bundle?, apiLevel: Int)

    /**
     * called when a widget is deleted from host view.
     * @param widgetId The id of the widget.
     */
    open fun onWidgetDelete(widgetId: Int) {}

    /**
     * called when the host reports the start of an animation.
     * @param widgetId The id of the widget.
     */
    open fun onAnimationStart(widgetId: Int, apiLevel: Int) {}

    /**
     * called when the host need card refresh
     * @param widgetId The id of the widget.
     */
    open fun onPeriodRefresh(widgetId: Int, apiLevel: Int) {}

    /**
     * called when the HostView is stopped
     * @param widgetId The id of the widget.
     */
    open fun onHostViewStopped(widgetId: Int, apiLevel: Int) {}

    /**
     * called when the configuration of HostView has changed
     * @param widgetId The id of the widget.
     */
    open fun onConfigChanged(widgetId: Int, config: Configuration?, apiLevel: Int) {}

    /**
     * called when the HostView is resumed
     * @param widgetId The id of the widget.
     */
    open fun onHostViewResumed(widgetId: Int, apiLevel: Int) {}

    /**
     * called when a custom action is triggered
     * @param widgetId The id of the widget.
     */
    open fun onCustomCallback(widgetId: Int, method: String, resultInfo: JsonResult?, apiLevel: Int) {}

    /**
     * called when a configured broadcast is received
     * @param widgetId The id of the widget.
     */
    open fun onBroadcastReceived(widgetId: Int, broadcast: BroadcastEvent, apiLevel: Int) {}

    /**
     * called when create shared widget
     * @param widgetId The id of the widget.
     */
    open fun onCreateBrareFen(widgetId: Int, shareId: String, extras: Bundle?, apiLevel: Int) {}

    /**
     * called when card upload res
     * @param widgetId The id of the widget.
     */
    open fun onBrareFenUploadRes(widgetId: Int, extras: Bundle?, apiLevel: Int) {}

    /**
     * called when card data update
     * @param widgetId The id of the widget.
     */
    open fun onBrareFenDataUpdate(widgetId: Int, extras: Bundle?, apiLevel: Int) {}

    /**
     * called when card state change
     * @param widgetId The id of the widget.
     */
    open fun onBrareFenStateChange(widgetId: Int, status: Int, extras: Bundle?, apiLevel: Int) {}

    /**
     * called when add or remove shared widget occur
     * @param widgetId The id of the widget.
     */
    open fun onActionAddOrRemoveBrareFen(widgetId: Int, extras: Bundle, apiLevel: Int) {}

    /**
     * called when the theme color changes
     * @param widgetId The id of the widget.
     */
    open fun onLayoutChange(widgetId: Int, extras: Bundle?, apiLevel: Int) {}

    /**
     * called when card config update
     * @param widgetId The id of the widget.
     */
    open fun onConfigUpdate(widgetId: Int, config: Bundle, apiLevel: Int) {}

    /**
     * Sent back together with getMinServiceShareApiLevel in reply to getShareApiLevel calls; it is
     * 0 unless a subclass overrides it.
     */
    open fun getShareApiLevel(): Int {
        return 0
    }

    open fun getMinServiceShareApiLevel(): Int {
        return 0
    }

    /**
     * Answers getBrareFenConfig calls; the widget id has already been parsed from the call's arg
     * string.
     */
    open fun getBrareFenConfig(widgetId: Int, extras: Bundle?): String? {
        return null
    }

    /**
     * Answers getWidgetConfigInfo calls, with configKey taken from extras; the returned Bundle
     * goes back to the caller unchanged.
     */
    open fun getWidgetConfigInfo(widgetId: Int, configKey: String, extras: Bundle?): Bundle? {
        return null
    }

    /**
     * A missing extras Bundle drops the event silently; a Bundle without a view id is logged and
     * dropped.
     */
    private fun handleViewClick(msg: Message) {
        NtWidgetLog.instance.info("Client", "Call handleViewClick")
        val widgetID = msg.arg1
        val extras = msg.obj as Bundle?
        if (extras != null) {
            // getInt returns 0 for a missing key, so 0 means "no view id" and cannot serve as a
            // real view id.
            val viewId = extras.getInt(KEY_VIEW_ID)
            // Only used for check changes; a missing flag reads as false.
            val isCheck = extras.getBoolean(KEY_IS_CHECK)
            // Every handle method defaults a missing api level to 0.
            val targetApiLevel = extras.getInt(KEY_API_LEVEL, 0)
            val resultInfo = readResultInfo(extras)
            if (viewId != 0) {
                when (msg.what) {
                    MSG_ACTION_CLICK -> onViewClick(widgetID, viewId, resultInfo, targetApiLevel)

                    MSG_ACTION_LONG_CLICK -> onViewLongClick(widgetID, viewId, resultInfo, targetApiLevel)

                    MSG_ACTION_CHECK_CHANGE -> onCheckChange(widgetID, viewId, isCheck, resultInfo, targetApiLevel)
                }
            } else {
                NtWidgetLog.error("Client", "handleViewClick view id is not set")
            }
        }
    }

    /**
     * List item click, list item long click and page selection all need both a view id and a
     * position.
     */
    private fun handleItemClickOrPageSelected(msg: Message) {
        NtWidgetLog.instance.info("Client", "Call handleItemClickOrPageSelected")
        val widgetID = msg.arg1
        val extras = msg.obj as Bundle?
        if (extras != null) {
            val viewId = extras.getInt(KEY_VIEW_ID)
            // Defaults to -1 so that a missing position is not mistaken for position 0. For
            // example, a page selection without a position is logged and dropped instead of being
            // reported as page 0.
            val position = extras.getInt(KEY_POSITION, -1)
            val targetApiLevel = extras.getInt(KEY_API_LEVEL, 0)
            val resultInfo = readResultInfo(extras)
            if (viewId != 0 && position != -1) {
                when (msg.what) {
                    MSG_ACTION_LIST_ITEM_CLICK ->
                        onListItemClick(widgetID, viewId, position, resultInfo, targetApiLevel)

                    MSG_ACTION_LIST_ITEM_LONG_CLICK ->
                        onListItemLongClick(widgetID, viewId, position, resultInfo, targetApiLevel)

                    MSG_ACTION_PAGE_SELECTED ->
                        onPageSelected(widgetID, viewId, position, resultInfo, targetApiLevel)
                }
            } else {
                NtWidgetLog.error("Client", "handleItemClickOrPageSelected view id or position is not set")
            }
        }
    }

    /**
     * Forwards the name under KEY_CALLBACK_METHOD, empty when absent, together with the parsed
     * result info.
     */
    private fun handleCustom(msg: Message) {
        NtWidgetLog.instance.info("Client", "Call handleCustom")
        val widgetID = msg.arg1
        val extras = msg.obj as Bundle?
        if (extras != null) {
            // Because of the empty-string default, op is never null and the !! below never throws.
            val op = extras.getString(KEY_CALLBACK_METHOD, "")
            // Removes the entry from the same Bundle that was passed to call(), so the key is gone
            // from msg.obj after this line.
            extras.remove(KEY_CALLBACK_METHOD)
            val targetApiLevel = extras.getInt(KEY_API_LEVEL, 0)
            onCustomCallback(widgetID, op!!, readResultInfo(extras), targetApiLevel)
        }
    }

    /**
     * Without extras the subclass is never told of the size change; otherwise the whole Bundle
     * goes to onWidgetSizeChanged.
     */
    private fun handleWidgetSizeChanged(msg: Message) {
        NtWidgetLog.instance.info("Client", "Call handleWidgetSizeChanged")
        val widgetID = msg.arg1
        val extras = msg.obj as Bundle?
        var targetApiLevel = 0
        if (extras != null) {
            targetApiLevel = extras.getInt(KEY_API_LEVEL, 0)
            NtWidgetLog.instance.info("Client", "handleWidgetSizeChanged extras = $extras")
            onWidgetSizeChanged(widgetID, extras, targetApiLevel)
        }
    }

    /**
     * Unlike most handle methods, this one still acts when the message has no extras: update is
     * called with null extras and api level 0, and delete never reads extras.
     */
    private fun handleWidgetRequestUpdate(msg: Message) {
        val widgetID = msg.arg1
        var extras: Bundle? = null
        var targetApiLevel = 0
        if (msg.obj != null) {
            extras = msg.obj as Bundle
            extras.let { targetApiLevel = it.getInt(KEY_API_LEVEL, 0) }
        }
        when (msg.what) {
            MSG_UPDATE_APP_WIDGET -> {
                NtWidgetLog.instance.info("Client", "Call onWidgetRequestUpdate: $widgetID")
                onWidgetRequestUpdate(widgetID, extras, targetApiLevel)
            }
            MSG_DELETE_APP_WIDGET -> {
                NtWidgetLog.instance.info("Client", "Call onWidgetDelete: $widgetID")
                onWidgetDelete(widgetID)
            }
        }
    }

    /**
     * Routes a refresh message to one of four lifecycle callbacks by the name stored under
     * KEY_CALLBACK_METHOD; an absent or unknown name calls nothing but is still logged.
     */
    private fun handleCardRefresh(message: Message) {
        val widgetID = message.arg1
        (message.obj as Bundle?)?.let { extra ->
            val op = extra.getString(KEY_CALLBACK_METHOD, "")
            val targetApiLevel = extra.getInt(KEY_API_LEVEL, 0)
            extra.remove(KEY_CALLBACK_METHOD)
            when (op) {
                METHOD_PERIOD_REFRESH ->
                    onPeriodRefresh(widgetID, targetApiLevel)

                METHOD_VIEW_STOPPED ->
                    onHostViewStopped(widgetID, targetApiLevel)

                METHOD_VIEW_RESUMED ->
                    onHostViewResumed(widgetID, targetApiLevel)

                // Only a config change reads more from the Bundle: a Configuration parcelable,
                // passed on as null when it is missing.
                METHOD_CONFIG_CHANGE ->
                    onConfigChanged(widgetID, extra.getParcelable(KEY_HOST_NEW_CONFIG, Configuration::class.java), targetApiLevel)
            }
            NtWidgetLog.instance.info("Client", "Call handleCardRefresh, target method = $op")
        }
    }

    private fun handleBroadcastReceive(message: Message) {
        NtWidgetLog.instance.info("Client", "Call handleBroadcastReceive")
        val widgetID = message.arg1
        (message.obj as Bundle?)?.let { extra ->
            val broadcastOp = extra.getString(KEY_BROADCAST_EVENT, BroadcastEvent.NONE.event)
            val targetApiLevel = extra.getInt(KEY_API_LEVEL, 0)
            // There is a single branch because handleMessage routes only MSG_BROADCAST_RECEIVE to
            // this method.
            when (message.what) {
                MSG_BROADCAST_RECEIVE ->
                    onBroadcastReceived(widgetID, BroadcastEvent.fromEvent(broadcastOp!!), targetApiLevel)
            }
        }
    }

    /**
     * Like the attach and animation-end handlers, this drops messages that have no extras and
     * reads only the api level.
     */
    private fun handleAnimationStart(msg: Message) {
        val widgetID = msg.arg1
        (msg.obj as Bundle?)?.let { extra ->
            val targetApiLevel = extra.getInt(KEY_API_LEVEL, 0)
            onAnimationStart(widgetID, targetApiLevel)
        }
    }

    /**
     * Reached by alarm wakeups.
     */
    private fun handleAttachWidget(msg: Message) {
        val widgetID = msg.arg1
        (msg.obj as Bundle?)?.let { extra ->
            val targetApiLevel = extra.getInt(KEY_API_LEVEL, 0)
            onAttachWidget(widgetID, targetApiLevel)
        }
    }

    private fun handleAnimationEnd(msg: Message) {
        val widgetID = msg.arg1
        (msg.obj as Bundle?)?.let { extra ->
            val targetApiLevel = extra.getInt(KEY_API_LEVEL, 0)
            onAnimationEnd(widgetID, targetApiLevel)
        }
    }

    /**
     * Share id and status are read for every kind, but only creation uses the share id and only
     * state change uses the status. A missing share id becomes an empty string, and a missing
     * status reads as 0.
     */
    private fun handleBrareFenEvent(msg: Message) {
        val widgetID = msg.arg1
        (msg.obj as Bundle?)?.let { extra ->
            val shareId = extra.getString(KEY_SHARE_ID) ?: ""
            val status = extra.getInt(KEY_SHARE_STATE)
            val targetApiLevel = extra.getInt(KEY_API_LEVEL, 0)
            when (msg.what) {
                MSG_NOTIFY_SHARE_WIDGET_UPLOAD_RES -> {
                    NtWidgetLog.instance.info("Client", "Call onBrareFenUploadRes: $widgetID")
                    onBrareFenUploadRes(widgetID, extra, targetApiLevel)
                }
                MSG_NOTIFY_SHARE_WIDGET_UPLOAD_DATA -> {
                    NtWidgetLog.instance.info("Client", "Call onBrareFenDataUpdate: $widgetID")
                    onBrareFenDataUpdate(widgetID, extra, targetApiLevel)
                }
                MSG_NOTIFY_SHARE_WIDGET_CREATE_BY_SHARE_ID -> {
                    NtWidgetLog.instance.info("Client", "Call onCreateBrareFen: $shareId")
                    onCreateBrareFen(widgetID, shareId, extra, targetApiLevel)
                }
                MSG_NOTIFY_SHARE_WIDGET_STATE_CHANGE -> {
                    NtWidgetLog.instance.info("Client", "Call onBrareFenStateChange: $widgetID")
                    onBrareFenStateChange(widgetID, status, extra, targetApiLevel)
                }
                MSG_ACTION_ADD_OR_REMOVE_SHARE_WIDGET -> {
                    NtWidgetLog.instance.info("Client", "Call onActionAddOrRemoveBrareFen: $widgetID")
                    onActionAddOrRemoveBrareFen(widgetID, extra, targetApiLevel)
                }
            }
        }
    }

    /**
     * Passes the entire Bundle, api level included, to onLayoutChange.
     */
    private fun handleLayoutChange(msg: Message) {
        val widgetID = msg.arg1
        (msg.obj as Bundle?)?.let { extra ->
            val targetApiLevel = extra.getInt(KEY_API_LEVEL, 0)
            onLayoutChange(widgetID, extra, targetApiLevel)
        }
    }

    /**
     * Reached only through what MSG_CARD_CONFIG_UPDATE; the whole Bundle is handed over as the
     * config.
     */
    private fun handleConfigUpdate(msg: Message) {
        val widgetID = msg.arg1
        (msg.obj as Bundle?)?.let { extra ->
            val targetApiLevel = extra.getInt(KEY_API_LEVEL, 0)
            onConfigUpdate(widgetID, extra, targetApiLevel)
        }
    }

    /**
     * This is the asynchronous sticker path: the sticker arrives as a JSON string under
     * KEY_STICKER_INFO. The sticker case in call() instead receives a parcelable and runs on the
     * calling thread. A missing string, or a parse that yields null, means addOrUpdateSticker is
     * not called.
     */
    private fun handleAddOrUpdateSticker(msg: Message) {
        val widgetID = msg.arg1
        (msg.obj as Bundle?)?.let { extra ->
            val stickerInfo = extra.getString(KEY_STICKER_INFO)
            NtWidgetLog.instance.info("Share", "BaseCardProvider handleAddOrUpdateSticker----------> $stickerInfo")
            val shareStickerInfo = stickerInfo?.let { ShareStickerInfo.fromJson(it) }
            shareStickerInfo?.let { addOrUpdateSticker(widgetID, it) }
        }
    }

    /**
     * Shared target of both sticker paths; on the synchronous path widgetId is -1 when the extras
     * carry no widget id.
     */
    open fun addOrUpdateSticker(widgetId: Int, stickerInfo: ShareStickerInfo) {}

    /**
     * widgetId is null when the call carried no arg string; the base provider reports no support.
     */
    open fun getSupportAccountDataSync(widgetId: Int?, extras: Bundle?): Boolean {
        return false
    }

    /**
     * Parses the JSON string under KEY_RESULT_INFO; an absent string gives null, which handle
     * methods pass on to subclasses unchanged.
     */
    private fun readResultInfo(extras: Bundle): JsonResult? {
        return (extras.getString(KEY_RESULT_INFO)?.run {
            JsonResult.fromJson(this)
        })
    }

    /**
     * The strings must exactly match the method names the host sends; anything else maps to 0.
     * This asynchronous "addOrUpdateSticker" is a different name from call()'s synchronous
     * "call_method_add_or_update_sticker".
     */
    private fun methodToWhat(method: String): Int {
        return when (method) {
            "actionClick" -> MSG_ACTION_CLICK
            "actionLongClick" -> MSG_ACTION_LONG_CLICK
            "actionCheckChange" -> MSG_ACTION_CHECK_CHANGE
            "actionListItemClick" -> MSG_ACTION_LIST_ITEM_CLICK
            "actionListItemLongClick" -> MSG_ACTION_LIST_ITEM_LONG_CLICK
            "actionPageSelected" -> MSG_ACTION_PAGE_SELECTED
            "actionCustom" -> MSG_CUSTOM_ACTION
            "widgetSizeChange" -> MSG_WIDGET_SIZE_CHANGE
            "updateAppWidget" -> MSG_UPDATE_APP_WIDGET
            "deleteAppWidget" -> MSG_DELETE_APP_WIDGET
            "actionRefresh" -> MSG_ACTION_REFRESH
            "configBroadcastReceive" -> MSG_BROADCAST_RECEIVE
            "animationStart" -> MSG_ANIMATION_START
            "animationEnd" -> MSG_ANIMATION_END
            "alarmWakeup" -> MSG_ALARM_WAKEUP
            "themeColorChange" -> MSG_THEME_COLOR_CHANGE
            "notifyBrareFenUploadRes" -> MSG_NOTIFY_SHARE_WIDGET_UPLOAD_RES
            "onBrareFenDataUpdate" -> MSG_NOTIFY_SHARE_WIDGET_UPLOAD_DATA
            "createBrareFen" -> MSG_NOTIFY_SHARE_WIDGET_CREATE_BY_SHARE_ID
            "onBrareFenStateChange" -> MSG_NOTIFY_SHARE_WIDGET_STATE_CHANGE
            "onActionAddOrRemoveBrareFen" -> MSG_ACTION_ADD_OR_REMOVE_SHARE_WIDGET
            "addOrUpdateSticker" -> MSG_ADD_OR_UPDATE_STICKER
            else -> 0
        }

    }

    /**
     * Inside apply, this is the Intent, while getInt and getParcelable resolve to the extras
     * Bundle and context is the provider's. The return inside apply leaves the whole function, so
     * the final null is reached only when extras or the Intent is missing.
     */
    private fun getPendingIntent(extras: Bundle?): PendingIntent? {
        extras?.run {
            getParcelable(KEY_PINTENT_INTENT, Intent::class.java)?.apply {
                // A missing type creates an activity PendingIntent; a missing request code
                // defaults to 1.
                val type = getInt(KEY_PINTENT_TYPE, CARD_PROVIDER_REQUEST_ACTIVITY)
                val requestCode = getInt(KEY_PINTENT_REQUEST_CODE, 1)
                // The default flags make the PendingIntent immutable and replace the extras of an
                // existing matching one.
                val flags = getInt(KEY_PINTENT_FLAGS, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                return when (type) {
                    CARD_PROVIDER_REQUEST_ACTIVITY -> {
                        // The optional bundle becomes getActivity's options; the service variants
                        // take none.
                        val bundle = getParcelable(KEY_PINTENT_BUNDLE, Bundle::class.java)
                        PendingIntent.getActivity(context, requestCode, this, flags, bundle)
                    }

                    CARD_PROVIDER_REQUEST_SERVICE -> {
                        PendingIntent.getService(context, requestCode, this, flags)
                    }

                    CARD_PROVIDER_REQUEST_FOREGROUND_SERVICE -> {
                        PendingIntent.getForegroundService(context, requestCode, this, flags)
                    }

                    else -> null
                }
            }
        }
        return null
    }

    companion object {

        /**
         * What codes used only between methodToWhat and handleMessage. Each must be distinct and
         * non-zero, because 0 is methodToWhat's answer for an unknown name and matches no branch.
         */
        private const val MSG_ACTION_CLICK = 1
        private const val MSG_ACTION_LONG_CLICK = 2
        private const val MSG_ACTION_CHECK_CHANGE = 3
        private const val MSG_ACTION_LIST_ITEM_CLICK = 4
        private const val MSG_ACTION_LIST_ITEM_LONG_CLICK = 5
        private const val MSG_WIDGET_SIZE_CHANGE = 6
        private const val MSG_UPDATE_APP_WIDGET = 7
        private const val MSG_DELETE_APP_WIDGET = 8
        private const val MSG_CUSTOM_ACTION = 9
        private const val MSG_ACTION_PAGE_SELECTED = 10
        private const val MSG_BROADCAST_RECEIVE = 11
        private const val MSG_ACTION_REFRESH = 16
        private const val MSG_ANIMATION_START = 17
        private const val MSG_ANIMATION_END = 18
        private const val MSG_ALARM_WAKEUP = 19
        private const val MSG_THEME_COLOR_CHANGE = 20
        private const val MSG_NOTIFY_SHARE_WIDGET_UPLOAD_RES = 33
        private const val MSG_NOTIFY_SHARE_WIDGET_UPLOAD_DATA = 34
        private const val MSG_NOTIFY_SHARE_WIDGET_CREATE_BY_SHARE_ID = 35
        private const val MSG_NOTIFY_SHARE_WIDGET_STATE_CHANGE = 36
        private const val MSG_ACTION_ADD_OR_REMOVE_SHARE_WIDGET = 37
        private const val MSG_ADD_OR_UPDATE_STICKER = 38
        private const val MSG_CARD_CONFIG_UPDATE = 39

        /**
         * Method names answered synchronously in call().
         */
        private const val METHOD_GET_PENDING_INTENT = "getPendingIntent"
        private const val METHOD_GET_SHARE_API_LEVEL = "getShareApiLevel"
        private const val METHOD_GET_SHARE_WIDGET_CONFIG = "getBrareFenConfig"
        private const val METHOD_GET_WIDGET_CONFIG_INFO = "getWidgetConfigInfo"
        private const val METHOD_GET_CARD_ACCOUNT_DATA_SYNC = "getSupportAccountDataSync"
        /**
         * Values of KEY_CALLBACK_METHOD inside an actionRefresh Bundle, matched in
         * handleCardRefresh.
         */
        private const val METHOD_PERIOD_REFRESH = "onPeriodRefresh"
        private const val METHOD_VIEW_STOPPED = "onHostViewStopped"
        private const val METHOD_VIEW_RESUMED = "onHostViewResumed"
        private const val METHOD_CONFIG_CHANGE = "onConfigChanged"

        /**
         * Bundle keys for call() replies and for the extras the handle methods read; the caller
         * must use the same strings.
         */
        private const val KEY_REMOTE_PENDING_INTENT = "remotePendingIntent"
        private const val KEY_SHARE_API_LEVEL = "share_api_level"
        private const val KEY_MIN_SERVICE_SHARE_API_LEVEL = "min_service_share_api_level"
        private const val KEY_WIDGET_CONFIG = "widget_config"
        private const val KEY_WIDGET_CONFIG_KEY = "widget_config_key"
        private const val KEY_CARD_ACCOUNT_DATA_SYNC = "account_data_sync"
        private const val KEY_VIEW_ID = "view_id"
        private const val KEY_IS_CHECK = "is_checked"
        private const val KEY_API_LEVEL = "api_level"
        private const val KEY_POSITION = "position"
        private const val KEY_CALLBACK_METHOD = "callback_method"
        private const val KEY_HOST_NEW_CONFIG = "host_new_config"
        private const val KEY_BROADCAST_EVENT = "broadcast_event"
        private const val KEY_SHARE_ID = "key_share_id"
        private const val KEY_SHARE_STATE = "share_state"
        private const val KEY_STICKER_INFO = "sticker_info"
        private const val KEY_RESULT_INFO = "result_info"

        /**
         * Keys of the extras read by getPendingIntent.
         */
        private const val KEY_PINTENT_INTENT = "intent"
        private const val KEY_PINTENT_TYPE = "intentType"
        private const val KEY_PINTENT_REQUEST_CODE = "requestCode"
        private const val KEY_PINTENT_FLAGS = "flags"
        private const val KEY_PINTENT_BUNDLE = "bundle"

        // Values of KEY_PINTENT_TYPE selecting the kind of pending intent to create
        private const val CARD_PROVIDER_REQUEST_ACTIVITY = 0
        private const val CARD_PROVIDER_REQUEST_SERVICE = 1
        private const val CARD_PROVIDER_REQUEST_FOREGROUND_SERVICE = 2

        /**
         * Builds the container from the application context; returns null when the provider has no
         * context yet.
         */
        private fun createCardContainer(provider: BaseCardProvider): CardWidgetManager? {
            return provider.context?.applicationContext?.run {
                CardWidgetManager.create(this)
            }
        }

        /**
         * Each dispatch function is a static forwarder from MessageHandler to one of the
         * provider's private handle methods.
         */
        @JvmStatic
        private fun dispatchViewClick(provider: BaseCardProvider, msg: Message) {
            provider.handleViewClick(msg)
        }

        @JvmStatic
        fun dispatchWidgetSizeChanged(provider: BaseCardProvider, msg: Message) {
            provider.handleWidgetSizeChanged(msg)
        }

        @JvmStatic
        fun dispatchWidgetRequestUpdate(provider: BaseCardProvider, msg: Message) {
            provider.handleWidgetRequestUpdate(msg)
        }

        @JvmStatic
        fun dispatchItemClickOrPageSelected(provider: BaseCardProvider, msg: Message) {
            provider.handleItemClickOrPageSelected(msg)
        }

        @JvmStatic
        private fun dispatchCustom(provider: BaseCardProvider, msg: Message) {
            provider.handleCustom(msg)
        }

        @JvmStatic
        private fun dispatchCardRefresh(provider: BaseCardProvider, msg: Message) {
            provider.handleCardRefresh(msg)
        }

        @JvmStatic
        private fun dispatchBroadcastReceive(provider: BaseCardProvider, msg: Message) {
            provider.handleBroadcastReceive(msg)
        }

        @JvmStatic
        private fun dispatchAnimationStart(provider: BaseCardProvider, msg: Message) {
            provider.handleAnimationStart(msg)
        }

        @JvmStatic
        private fun dispatchAnimationEnd(provider: BaseCardProvider, msg: Message) {
            provider.handleAnimationEnd(msg)
        }

        @JvmStatic
        private fun dispatchAttachWidget(provider: BaseCardProvider, msg: Message) {
            provider.handleAttachWidget(msg)
        }

        @JvmStatic
        private fun dispatchBrareFenEvent(provider: BaseCardProvider, msg: Message) {
            provider.handleBrareFenEvent(msg)
        }

        @JvmStatic
        private fun dispatchLayoutChange(provider: BaseCardProvider, msg: Message) {
            provider.handleLayoutChange(msg)
        }

        @JvmStatic
        private fun dispatchConfigUpdate(provider: BaseCardProvider, msg: Message) {
            provider.handleConfigUpdate(msg)
        }

        @JvmStatic
        private fun dispatchAddOrUpdateSticker(provider: BaseCardProvider, msg: Message) {
            provider.handleAddOrUpdateSticker(msg)
        }

    }
}

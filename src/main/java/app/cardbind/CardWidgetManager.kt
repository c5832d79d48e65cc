/*
 * Wraps a remote card widget service behind one process-wide CardWidgetManager. Each method that
 * calls getService() first runs ensureServiceBound; getService() may give null. When the service
 * is null or the call fails, query methods return null, false or an empty array and log the
 * failure through NtWidgetLog. Widget content updates skip the service and go through
 * ContentResolver.call on the com.taltato.cardservice authority with a Bundle. Methods that catch
 * only RemoteException let other exceptions reach the caller, while those catching Throwable or
 * using runCatching swallow them.
 */
package app.cardbind

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import com.taltato.cardservice.BaseShareImageInfo
import com.taltato.cardservice.CardWidgetMetaInfo
import com.taltato.cardservice.CardWidgetViewInfo
import com.taltato.cardservice.BrareFenInfo
import com.taltato.cardservice.UserInfo
import com.taltato.cardservice.bean.AccountInfo
import com.taltato.cardservice.bean.StickerResourceInfo
import widget.settings.NtWidgetLog

/**
 * Client of the card widget service: queries go to the bound service,
 * widget updates go through the card service content provider.
 */
class CardWidgetManager private constructor(private val appContext: Context) : BaseCardManager(
    appContext
) {

    /**
     * Runs once per process, because the constructor is private and only obtain calls it, so
     * CardServiceHandler is initialized and the log observer registered a single time.
     */
    init {
        CardServiceHandler.initialize(appContext.applicationContext, this)
        NtWidgetLog.registerLogCaptureObserver(appContext)
    }

    companion object {
        /**
         * Volatile, and written only inside obtain's lock; it is never cleared, so after the first
         * obtain it stays set for the process.
         */
        @Volatile
        private var instance: CardWidgetManager? = null

        /**
         * The first caller's application context is kept for the life of the process. Contexts passed on later
         * calls are ignored.
         */
        fun obtain(context: Context) : CardWidgetManager {
            // The null check and assignment sit inside one class lock, so two threads calling
            // obtain at once cannot build two managers.
            synchronized(CardWidgetManager::class.java) {
                if(instance == null) {
                    instance = CardWidgetManager(context.applicationContext)
                }
            }
            return instance!!
        }

        /**
         * These six aliases all delegate to obtain and return the same singleton.
         */
        fun create(context: Context): CardWidgetManager = obtain(context)
        fun getInstance(context: Context): CardWidgetManager = obtain(context)
        fun get(context: Context): CardWidgetManager = obtain(context)
        fun of(context: Context): CardWidgetManager = obtain(context)
        fun getOrCreate(context: Context): CardWidgetManager = obtain(context)
        fun forContext(context: Context): CardWidgetManager = obtain(context)
    }

    /**
     * Catches Throwable, so any failure, not just a dead binder, is only logged.
     */
    fun updateWidgetState(widgetId: Int, state: Boolean) {
        ensureServiceBound()
        try {
            getService()?.updateWidgetState(widgetId, state)
        } catch (e: Throwable) {
            NtWidgetLog.error("Manager", "widget service dead?: $e")
        }
    }


    /**
     * Passes the api name and getServiceVersion() to FeatureGate; isThemeColorModeOn checks it
     * before its remote call.
     */
    fun isApiSupported(api: String): Boolean {
        return FeatureGate.isSupported(api, getServiceVersion())
    }

    /**
     * The widget id travels as the call's string arg, for example 42 becomes "42"; card_info and
     * the caller's package name go in the extras, and any Exception is printed, not rethrown.
     */
    fun pushAppWidgetUpdate(widgetId: Int, cardInfo: String) {
        val bundle = Bundle()
        bundle.putString("card_info", cardInfo)
        bundle.putString("package_name", appContext.packageName)

        try {
            appContext.contentResolver.call("com.taltato.cardservice",
                "updateAppWidget",
                "$widgetId",
                bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same provider call shape as pushAppWidgetUpdate but with method partUpdateWidget, no
     * package_name extra, and an only_update_db flag that defaults to false.
     */
    fun partUpdateAppWidget(widgetId: Int, cardInfo: String, onlyUpdateDb: Boolean = false) {
        val bundle = Bundle()
        bundle.putString("card_info", cardInfo)
        bundle.putBoolean("only_update_db", onlyUpdateDb)

        try {
            appContext.contentResolver.call("com.taltato.cardservice",
                "partUpdateWidget",
                "$widgetId",
                bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null when the service is unbound or throws RemoteException; other exceptions
     * propagate.
     */
    fun getShareImageInfo(shareId : String) : BaseShareImageInfo? {
        var result : BaseShareImageInfo? = null

        ensureServiceBound()
        try {
            result = getService()?.getShareImageInfo(shareId)
        } catch (e: RemoteException) {
            NtWidgetLog.error("Manager", "widget service dead?: $e")
        }
        return result
    }

    fun getAccountInfo(packageName : String) : AccountInfo? {
        var result : AccountInfo? = null
        ensureServiceBound()
        try {
            result = getService()?.getAccountInfo(packageName)
        } catch (e: Throwable) {
            NtWidgetLog.error("Manager", "widget service dead?: $e")
        }

        return result
    }


    /**
     * Catches only RemoteException, unlike getAccountInfo and getStickerUri, which catch
     * Throwable.
     */
    fun getBrareFenInfo(widgetId: Int) : BrareFenInfo? {
        var result : BrareFenInfo? = null
        ensureServiceBound()
        try {
            result = getService()?.getBrareFenInfo(widgetId)
        } catch (e: RemoteException) {
            NtWidgetLog.error("Manager", "widget service dead?: $e")
        }

        return result
    }

    fun getStickerUri(stickerCode: String) : Uri? {
        var result : Uri? = null
        ensureServiceBound()
        try {
            result = getService()?.getStickerUri(stickerCode)
        } catch (e: Throwable) {
            NtWidgetLog.error("Manager", "widget service dead?: $e")
        }

        return result
    }

    fun getUserInfo(userId: String, pkgName: String) : UserInfo? {
        var result : UserInfo? = null
        ensureServiceBound()
        try {
            result = getService()?.getUserInfo(userId, pkgName)
        } catch (e: Throwable) {
            NtWidgetLog.error("Manager", "widget service dead?: $e")
        }
        return result
    }

    fun getCardMetaInfo(widgetId: Int) : CardWidgetMetaInfo? {
        var result : CardWidgetMetaInfo? = null
        ensureServiceBound()
        try {
            result = getService()?.getCardWidgetMetaInfo(widgetId)
        } catch (e: RemoteException) {
            NtWidgetLog.error("Manager", "widget service dead?: $e")
        }

        return result
    }

    /**
     * Both aliases delegate to getWidgetBundle.
     */
    fun getWidgetOptions(widgetId: Int): Bundle? = getWidgetBundle(widgetId)
    fun getAppWidgetOptions(widgetId: Int): Bundle? = getWidgetBundle(widgetId)

    fun getWidgetBundle(widgetId: Int) : Bundle? {
        var result : Bundle? = null
        ensureServiceBound()
        try {
            result = getService()?.getWidgetBundle(widgetId)
        } catch (e: RemoteException) {
            NtWidgetLog.error("Manager", "widget service dead?: $e")
        }
        return result
    }

    fun getCardViewInfo(widgetId: Int) : CardWidgetViewInfo? {
        ensureServiceBound()
        try {
            // Returns straight from the try, so null comes only from a null service or a caught
            // RemoteException.
            return getService()?.getCardWidgetViewInfo(widgetId)
        } catch (e: RemoteException) {
            NtWidgetLog.error("Manager","widget service dead?: $e")
        }
        return null
    }


    /**
     * Stays false unless the feature gate allows the call, a service is present and it answers
     * true; an unsupported api never reaches the service.
     */
    fun isThemeColorModeOn() : Boolean {
        var result : Boolean = false

        ensureServiceBound()
        if(isApiSupported("isThemeColorModeEnabled")) {
            try {
                result = getService()?.isThemeColorModeEnabled() ?: false
            } catch (e: RemoteException) {
                NtWidgetLog.error("Manager", "widget service dead?: $e")
            }
        }

        return result
    }

    fun clearAllWidgets() {
        ensureServiceBound()
        try {
            getService()?.clearAllWidgets()
        } catch (e: Throwable) {
            NtWidgetLog.error("Manager", "widget service dead?: $e")
        }
    }


    fun removeWidget(widgetId: Int) {
        ensureServiceBound()
        try {
            getService()?.removeWidget(widgetId)
        } catch (e: RemoteException) {
            NtWidgetLog.error("Manager", "widget service dead?: $e")
        }
    }


    /**
     * False when unbound, when the service returns false, or on RemoteException.
     */
    fun hasShare(shareId: String) : Boolean {
        var result : Boolean = false
        ensureServiceBound()
        try {
            result = getService()?.hasShare(shareId) ?: false
        } catch (e: RemoteException) {
            NtWidgetLog.error("Manager", "widget service dead?: $e")
        }
        return result
    }


    fun createShareUri(creator: String, receiver: String, pkgName: String) : Uri? {
        ensureServiceBound()
        // runCatching catches every Throwable, so getOrNull gives null both on failure and when
        // getService() is null.
        return kotlin.runCatching {
            getService()?.createShareUri(creator, receiver, pkgName)
        }.onFailure { e ->
            NtWidgetLog.error("Manager", "widget service dead?: $e")
        }.getOrNull()
    }

    fun getAppWidgetIds(provider: ComponentName): IntArray = getWidgetIds(provider)

    /**
     * Returns an empty IntArray rather than null when there is no service or the remote call
     * fails, so callers can iterate directly.
     */
    fun getWidgetIds(provider: ComponentName) : IntArray {
        ensureServiceBound()
        val service = getService()
        if (service != null) {
            try {
                return service.getAppWidgetIds(provider)
            } catch (e: RemoteException) {
                NtWidgetLog.error("Manager", "widget service dead?: $e")
            }
        }
        return intArrayOf()
    }

    /**
     * Like createShareUri, any failure is logged and turned into null; a null list also means no
     * service.
     */
    fun getWidgetList() : List<StickerResourceInfo>? {
        ensureServiceBound()
        return kotlin.runCatching {
            getService()?.getWidgetList()
        }.onFailure { e ->
            NtWidgetLog.error("Manager", "widget service dead?: $e")
        }.getOrNull()
    }


}

/*
 * Sets up app-wide state at process start: onCreate stores the application context in a static
 * field, starts online config and Koin once, then wires a settings observer and other singletons.
 * The static init can also be called elsewhere; its isInitialized check makes repeat calls no-ops.
 * The later steps of onCreate read appContext, so they rely on init having set it first. An
 * observer on CardLabLogger's log-capture URI re-reads a Settings.System integer on each change.
 * It switches debug logging for three loggers on only when that value is exactly 1.
 */
package com.taltato.hearthstone

import android.app.Application
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.provider.Settings
import androidx.work.Configuration
import app.fixtime.WidgetConfigUtils
import com.taltato.hearthstone.base.onlineconfig.OnLineConfigUtils
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.DataModel
import com.taltato.hearthstone.photo.utils.DataStoreUtils
import app.mediaplayer.module as mediaPlayerModule
import launcher.usage.ScreenTimeManager
import news.util.AppLogger
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import testcommand.TestCommandManager

@Suppress("DEPRECATION")
class HearthStoneApplication : Application(), Configuration.Provider {
    companion object {
        /**
         * Renaming the generated getter on the JVM avoids a signature clash with the explicit
         * getAppContext function below.
         */
        @get:JvmName("appContextValue")
        lateinit var appContext: Context

        fun getAppContext() = appContext
        fun getContext() = appContext
        fun getInstance() = appContext

        fun init(applicationContext: Context) {
            // Only an Application context is accepted; passing an Activity or other context leaves
            // appContext unset and skips all setup.
            if (!this::appContext.isInitialized && applicationContext is Application) {
                appContext = applicationContext
                OnLineConfigUtils.init(appContext)
                startDependencyInjection(applicationContext)
            }
        }

        private fun startDependencyInjection(context: Context) {
            // Skips setup when Koin has already been started.
            if (GlobalContext.getOrNull() == null) {
                startKoin {
                    configureKoinModules(context, this)
                }
            }
        }

        private fun configureKoinModules(context: Context, koin: KoinApplication) {
            koin.androidContext(context)
            koin.modules(mediaPlayerModule, WidgetConfigUtils.module)
        }
    }

    /**
     * Because the Application implements Configuration.Provider, WorkManager can take its
     * configuration from here; this one uses only builder defaults.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .build()

    override fun onCreate() {
        super.onCreate()
        init(this)
        registerSettingObserver()
        DataModel.getDataModel().init(appContext)
        TestCommandManager.init(this)
        DataStoreUtils.deleteDalnoMexInvalidateData(this)
    }

    /**
     * With a null handler, onChange runs on a binder thread rather than a looper thread.
     */
    private val settingObserver = object : ContentObserver(null) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            onSettingChanged(this@HearthStoneApplication)
        }
    }

    private fun onSettingChanged(application: HearthStoneApplication) {
        application.applySettingState()
    }

    private fun registerSettingObserver() {
        // Applies the current value once before registering, so the loggers match the setting even
        // if it never changes. With notifyForDescendants false, only that exact URI triggers
        // onChange.
        applySettingState()
        appContext.contentResolver.registerContentObserver(CardLabLogger.logCaptureUri, false, settingObserver)
    }

    private fun applySettingState() {
        // The setting key is the URI's last path segment, and a missing setting reads as 0. For
        // example, a value of 1 enables all three loggers, while 0 or 2 disables them.
        val uriName = CardLabLogger.logCaptureUri.lastPathSegment
        val value = Settings.System.getInt(appContext.contentResolver,uriName,0)
        CardLabLogger.setDebugEnabled(value == 1)
        AppLogger.setDebugEnabled(value == 1)
        ScreenTimeManager.setLogSwitch(value == 1)
    }
}

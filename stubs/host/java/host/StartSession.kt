/*
 * One session of the app on the Robolectric device: the Application is up when run() starts.
 */
package host

import android.provider.Settings
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.base.onlineconfig.OnLineConfigUtils
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.common.DataModel
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartSession {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = HearthStoneApplication.appContext
        ShadowLooper.idleMainLooper()
        println("application: ${app.javaClass.name} (${app.packageName})")
        println("koin: started=${GlobalContext.getOrNull() != null}")
        println("cities: ${DataModel.getDataModel().items.size}")
        println("log switch: nt_log_capture=${Settings.System.getInt(app.contentResolver, "nt_log_capture", 0)}, debug=${AppLogger.isDebugEnabled}")
        println("online config: skip dialog=${OnLineConfigUtils.isNeedToFetchNewsSkipDialogConfig()}, " +
            "media blacklist=${OnLineConfigUtils.getMediaPlayerBlackListPkg()}, " +
            "screen time filter=${OnLineConfigUtils.getScreenTimeAppFilterList()}, " +
            "date whitelist=${OnLineConfigUtils.getDateWhiteEventListInCalendar()}")
    }
}

/*
 * One session of the app on the Robolectric device, with the stand-in for the launcher's card host:
 * the Application is up when run() starts; the card host is put in place, then the commands run
 * (program arguments, one command each, or else lines of stdin).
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [PlayerController::class, PlayerControls::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSession {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = HearthStoneApplication.appContext
        // In place first, as on a phone, where the card host runs before the app starts.
        val host = CardHost().install()
        ShadowLooper.idleMainLooper()
        println("application: ${app.javaClass.name} (${app.packageName})")
        println("koin: started=${GlobalContext.getOrNull() != null}")
        println("cities: ${DataModel.getDataModel().items.size}")
        println("log switch: nt_log_capture=${Settings.System.getInt(app.contentResolver, "nt_log_capture", 0)}, debug=${AppLogger.isDebugEnabled}")
        println("online config: skip dialog=${OnLineConfigUtils.isNeedToFetchNewsSkipDialogConfig()}, " +
            "media blacklist=${OnLineConfigUtils.getMediaPlayerBlackListPkg()}, " +
            "screen time filter=${OnLineConfigUtils.getScreenTimeAppFilterList()}, " +
            "date whitelist=${OnLineConfigUtils.getDateWhiteEventListInCalendar()}")
        val session = Session(host)
        println("card host: installed (service version ${HostService.SERVICE_VERSION})")
        val args = System.getProperty("start.args").orEmpty()
        val lines = if (args.isNotEmpty()) args.lineSequence() else System.`in`.bufferedReader().lineSequence()
        for (line in lines) {
            if (!session.run(line)) break
        }
    }
}

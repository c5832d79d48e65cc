/*
 * The app's start: Android (played by Robolectric) creates the Application from the manifest, as
 * a phone does when the launcher's card host first calls one of the app's card providers.
 * Run through README's start command; prints what the start did and the app's log.
 */
package host

import org.junit.runner.JUnitCore
import org.junit.runner.Request
import kotlin.system.exitProcess

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        System.setProperty("start.args", args.joinToString("\n"))
        val result = JUnitCore().run(Request.method(StartSession::class.java, "run"))
        result.failures.forEach { println("start failed: ${it.trace}") }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

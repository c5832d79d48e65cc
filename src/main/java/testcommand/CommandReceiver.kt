/*
 * Listens for broadcasts whose action is "test.command." followed by a subclass's commandName, and
 * passes matching intents to onCommand. register adds that action to the filter and registers the
 * receiver as exported on the given context, so broadcasts from outside the app also reach it.
 */
package testcommand

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

abstract class CommandReceiver(
    val context: Context
) {
    /**
     * Command name used to build the filter's action
     */
    abstract val commandName: String

    private val logTag: String = "TestAction"
    private val commandPrefix: String = "test.command"

    /**
     * Built on each call, so it uses commandName as it stands when register or onReceive runs.
     */
    private fun buildAction(): String =
        "$commandPrefix.$commandName"

    // Command data

    abstract fun onCommand(intent: Intent)

    // Receiver

    private val intentFilter = IntentFilter()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            Log.d(logTag, "onReceive ${intent?.action}")
            // Other actions are only logged, and a null intent never matches.
            if (intent?.action == buildAction()) {
                onCommand(intent)
            }
        }
    }

    fun register() {
        intentFilter.addAction(buildAction())

        context.registerReceiver(
            receiver,
            intentFilter,
            Context.RECEIVER_EXPORTED
        )

    }
}

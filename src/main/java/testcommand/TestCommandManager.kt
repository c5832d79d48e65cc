/*
 * Starts test command handling by registering a NewsIntentHandler on the given context.
 */
package testcommand

import android.content.Context
import android.util.Log
import app.news.NewsIntentHandler

object TestCommandManager {

    fun init(context: Context) {
        Log.d("TestCommandManager", "init")
        NewsIntentHandler(context).register()
    }

}

package app.util

import android.os.Handler

/**
 * Posts the block to run on the handler's looper.
 */
fun Handler.postBlock(block: () -> Unit): Boolean = post { block() }

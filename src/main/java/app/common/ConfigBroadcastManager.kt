/*
 * Keeps one receiver registered for the union of the actions all observers want, and forwards each
 * broadcast to the observers that asked for its action. register and unregister update the
 * observer map under the class lock, then refreshRegistration recomputes the union. Only when the
 * union changed does it pass a new filter to a RegisterTask on a background thread. That task
 * unregisters the receiver and registers it again, and a shared generation value makes older tasks
 * that run late skip their work.
 */
package app.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicLong

/**
 * Shares one broadcast receiver among all observers and forwards each
 * received intent to the observers listening for its action.
 */
object ConfigBroadcastManager : BroadcastReceiver() {
    /**
     * Maps each observer to its action list; registering the same observer again replaces its
     * list.
     */
    @Volatile private var observerActions : MutableMap<ActionListener, List<String>> = mutableMapOf()
    @Volatile private var registeredActions : Set<String> = mutableSetOf()
    private var pendingTask: Future<*>? = null

    @JvmStatic
    @Synchronized
    fun register(context: Context, observer: ActionListener, actions: List<String>) {
        observerActions[observer] = actions
        refreshRegistration(context)
    }

    @JvmStatic
    @Synchronized
    fun unregister(context: Context, observer: ActionListener) {
        observerActions.remove(observer)
        refreshRegistration(context)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.i("ConfigBroadcastManager", "onReceive action =" +intent?.action +
                ", actionMap = " + observerActions.size)
        val action = intent?.action ?: return
        // register/unregister are @JvmStatic @Synchronized, i.e. static synchronized methods that
        // lock the class object, not INSTANCE.
        synchronized(ConfigBroadcastManager::class.java) { observerActions.toMap() }.forEach {
            if (it.value.contains(action)) {
                it.key.onIntentReceived(intent)
            }
        }
    }

    private fun refreshRegistration(context: Context) : Boolean {
        // Example: observers wanting [X, Y] and [Y] give {X, Y}; unregistering the second still
        // gives {X, Y}, so this returns false and nothing is registered again.
        val currentRegisteredActions = observerActions.values.flatMap { it }.toMutableSet()
        if (currentRegisteredActions == registeredActions) {
            return false
        }

        val filter = IntentFilter().apply {
            currentRegisteredActions.forEach { action ->
                addAction(action)
            }
        }

        // cancel the previous register task.
        pendingTask?.cancel(true)
        runCatching {
            val threadPool = Executors.newCachedThreadPool()
            pendingTask = threadPool.submit(
                RegisterTask(
                    context,
                    filter, this
                )
            )
        }

        registeredActions = currentRegisteredActions
        return true
    }

    interface ActionListener {
        fun onIntentReceived(intent: Intent)
    }

    class RegisterTask (
        context: Context,
        private val filter: IntentFilter,
        private val receiver: BroadcastReceiver) : Runnable {
        companion object {
            /**
             * Shared by all tasks: 0 before any task exists, 1 after the first, then the creation
             * time in milliseconds of the newest task.
             */
            @Volatile private var generation = AtomicLong(0)
        }

        private val createdAt = System.currentTimeMillis()
        private val appContext = context.applicationContext
        init {
            if (generation.get() != 0L) {
                generation.set(createdAt)
            } else {
                generation.set(1)
            }
        }

        override fun run() {
            // A task that is not the newest returns here, e.g. one created at 1000 after a later
            // task set generation to 1005.
            if (createdAt < generation.get()) {
                // ignore old tasks.
                return
            }

            runCatching {
                // if we already register a broadcast receiver, let's stop it first.
                if (generation.get() != 1L) {
                    appContext.unregisterReceiver(receiver)
                }
            }

            runCatching {
                filter.countActions().let {
                    // An empty filter, as after the last observer unregisters, leaves the receiver
                    // unregistered.
                    if (it > 0) {
                        appContext.registerReceiver(receiver, filter)
                    }
                    Log.i("ConfigBroadcastManager", "Register Broadcast successfully for intent actions size = " + it)
                }
            }.onFailure {
                Log.e("ConfigBroadcastManager", "Register Broadcast Task execute failure with exception.", it)
            }
        }
    }
}

/*
 * Abstract card view that binds to a remote service through AsyncServiceBinder and forwards
 * request Bundles to it. Binding starts once setRemoteServiceIntent posts the intent to the
 * binder. Calls made through forceCallRemoteService while no service is bound are queued in
 * pendingCallTasks and replayed in onServiceBind. Detaching from the window releases the service
 * after a short delay, and reattaching in time cancels that release. Deferred data arrives through
 * onChanged and is handed to the subclass's onDataChanged.
 */
package com.taltato.cardwidget

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout
import callback.BundleCallback
import com.taltato.commBase.deferred.DeferringController
import com.taltato.commBase.deferred.IDeferring
import com.taltato.commBase.deferred.IDeferringObserver
import java.util.Collections
import service.binder.AsyncServiceBinder
import service.binder.AsyncServiceBinder.BindPolicy
import service.binder.AsyncServiceBinder.ServiceListener

abstract class RemoteServiceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), IDeferringObserver,
    ServiceListener {

    companion object {
        const val TAG = "RemoteServiceView"
        /**
         * Delay in ms between detach and release. An onAttachedToWindow within this window removes
         * the queued releaseAction, so the service stays bound.
         */
        private const val RELEASE_SERVICE_DELAY = 100L
    }

    private var serviceIntent: Intent? = null
    private var remoteService: IRemoteService? = null
    /**
     * Pending requests mapped to their optional callbacks. The map is also locked explicitly
     * around iteration and around the check-then-insert in forceCallRemoteService, so those
     * compound steps do not interleave.
     */
    private val pendingCallTasks: MutableMap<Bundle, BundleCallback?> =
        Collections.synchronizedMap(mutableMapOf())
    private val serviceBindHelper: AsyncServiceBinder =
        AsyncServiceBinder(context.applicationContext, this)
    private val deferringController = DeferringController()
    private val releaseAction = Runnable {
        releaseService()
    }

    private fun startBinding() {
        // With no intent set, nothing is configured and only the log line runs.
        serviceIntent?.apply {
            serviceBindHelper.configure(this)
        }
        Log.i(TAG, "RemoteServiceView start to bind service: $serviceIntent")
    }

    private fun releaseService() {
        serviceBindHelper.releaseRemoteService()
        Log.i(TAG, "Release service because the card has detached to the window.")
    }

    /**
     * Holds the lock while each queued request is sent to the service and its result passed to its
     * callback. The result is null if the call threw or the service went away. Each entry is then
     * removed through the iterator, so removing while looping does not break the iteration.
     */
    private fun dispatchPendingCalls() {
        synchronized(pendingCallTasks) {
            with(pendingCallTasks.iterator()) {
                while (hasNext()) {
                    val entry = next()
                    val request = entry.key
                    val callback = entry.value
                    val result = callRemoteService(request)
                    callback?.accept(result)
                    remove()
                }
            }
        }
    }

    abstract fun onDataChanged(data: Bundle)

    override fun onServiceBind(service: IRemoteService) {
        // The service is stored before draining, because callRemoteService reads remoteService for
        // each queued request.
        this.remoteService = service
        dispatchPendingCalls()
    }

    override fun onServiceUnbind() {
        remoteService = null
    }

    override fun asBinder(): IBinder? {
        return super<ServiceListener>.asBinder()
    }

    override fun onChanged(data: Bundle) {
        onDataChanged(data)
    }

    override fun getDeferringController(): IDeferring {
        return deferringController
    }

    override fun onCardVisibilityChanged(visibility: Boolean) {
        // no-op
    }

    override fun onCardRemoved(widgetId: Int) {
        super.onCardRemoved(widgetId)
        // Card removal releases the service at once, without the detach delay.
        serviceBindHelper.releaseRemoteService()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        removeCallbacks(releaseAction)
        // Restores the binding after a reattach, in case it was released while detached.
        serviceBindHelper.rebindIfNeeded()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        postDelayed(releaseAction, RELEASE_SERVICE_DELAY)
    }

    fun setRemoteServiceBindPolicy(bindPolicy: BindPolicy) {
        serviceBindHelper.setBindPolicy(bindPolicy)
    }

    fun setRemoteServiceIntent(intent: Intent) {
        serviceIntent = intent
        // Binding runs later from the view's message queue, not inside this call.
        post {
            startBinding()
        }
    }

    /**
     * Returns null when no service is bound or the call throws. Unlike forceCallRemoteService, it
     * never queues the request.
     */
    fun callRemoteService(bundle: Bundle): Bundle? {
        serviceBindHelper.rebindIfNeeded()
        return try {
            remoteService?.callRemoteService(bundle)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * If the service is bound, the call runs immediately. If that call throws, the error is only
     * logged and the callback is not invoked.
     */
    fun forceCallRemoteService(bundle: Bundle, callback: BundleCallback? = null) {
        serviceBindHelper.rebindIfNeeded()
        val service = remoteService
        if (service != null) {
            try {
                val result = service.callRemoteService(bundle)
                callback?.accept(result)
            } catch (e: Throwable) {
                Log.e(TAG, "remoteService is dead: $e")
            }
        } else {
            // Queue the call until the service is bound, unless an equal request is already waiting
            synchronized(pendingCallTasks) {
                if (pendingCallTasks.keys.all { it != bundle }) {
                    pendingCallTasks[bundle] = callback
                }
            }
        }
    }
}

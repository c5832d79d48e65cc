/*
 * The client side of XViewService. It binds through a BindServiceHandler and, in onServiceBound,
 * registers a callback binder so that updates start flowing. Callbacks arrive in CallbackListener,
 * which posts them as messages to HostHandler on the main looper; there onViewInfoChanged and
 * onViewDataChanged run, and subclasses can override them. Each remote call first runs
 * ensureServiceValid and catches RemoteException, logging it and returning null or doing nothing.
 * release stops listening if a listener exists, detaches this host from the handler and clears the
 * cached service.
 */
package app.xview.bind

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.IInterface
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.util.Log
import android.util.SparseArray
import app.xview.service.AbsServiceHost
import app.xview.service.BindServiceHandler
import app.xview.service.XViewCallback
import app.xview.service.XViewService
import com.taltato.xservice.XViewInfo

abstract class XServiceHost(
    private val context: Context,
    private val bindServiceHandler: BindServiceHandler<XViewService>,
) : AbsServiceHost<XViewService>() {

    companion object {
        private const val TAG = "XServiceHost"
        /**
         * Message codes that HostHandler uses to tell the two kinds of callback apart.
         */
        private const val MSG_CALLBACK_VIEW_DATA = 3
        private const val MSG_CALLBACK_TEXT_DATA_CHANGED = 4
    }

    /**
     * Created on the first startListening and cleared by stopListening; isListening and release
     * both check whether it is null.
     */
    private var callbackListener: CallbackListener? = null
    /**
     * Sent with every remote call so the service can tell which client is calling.
     */
    private val packageName: String = context.packageName

    /**
     * Keyed by the hash of a uniqueId, and guarded by synchronizing on this array.
     */
    private val pendingCallbacks = SparseArray<Any>()

    override fun checkService(checkTask: (IInterface?) -> Unit): Boolean {
        return bindServiceHandler.runWithService(checkTask)
    }

    /**
     * Because listening starts on every bind, callbacks come back after a rebind without any extra
     * call.
     */
    override fun onServiceBound() {
        startListening()
    }

    open fun bind() {
        bindServiceHandler.bind(context, this)
    }

    /**
     * Returns the service's Bundle, or null when no service is bound or the call throws
     * RemoteException.
     */
    open fun getTextInfo(textType: String, address: String, bundle: Bundle?): Bundle? {
        ensureServiceValid()

        return getService()?.let {
            try {
                Log.i(TAG, "getTextInfo successfully.")
                it.getTextInfo(packageName, textType, address, bundle)
            } catch (e: RemoteException) {
                Log.e(TAG, "xview service dead?: $e")
                null
            }
        }
    }

    /**
     * The service comes from the shared handler, so every host built on the same handler uses the
     * same binder.
     */
    override fun createService(): XViewService? {
        return bindServiceHandler.service
    }

    val isListening: Boolean
        get() = callbackListener != null

    open fun startListening() {
        ensureServiceValid()

        getService()?.let {
            try {
                // The existing listener object is reused, so calling start again registers the
                // same binder rather than a new one.
                if (callbackListener == null) {
                    val handler = HostHandler(context.mainLooper)
                    callbackListener = CallbackListener(handler)
                }
                it.registerListener(packageName, callbackListener)
                Log.i(TAG, "start listener successfully.")
            } catch (e: RemoteException) {
                Log.e(TAG, "widget service dead?: $e")
            }
        }
    }

    open fun stopListening() {
        ensureServiceValid()

        getService()?.let {
            try {
                it.unregisterListener(packageName, callbackListener)
            } catch (e: RemoteException) {
                Log.e(TAG, "widget service dead?: $e")
            }
        }

        // Cleared even when there is no service or unregistering fails, so isListening reads false
        // afterwards in every case.
        callbackListener = null
    }

    protected open fun onViewInfoChanged(uniqueId: String, viewId: Int, viewInfo: XViewInfo?) {
        Log.i(TAG, "Receive callback viewDataChanged. address = ${viewInfo?.getAddress()}, viewId = $viewId")
        synchronized(pendingCallbacks) {
            pendingCallbacks[uniqueId.hashCode()]
        }
    }

    protected open fun onViewDataChanged(uniqueId: String, viewId: Int, options: Bundle?) {
        Log.i(TAG, "Receive callback viewDataChanged. bundle = $options, viewId = $viewId")
    }


    open fun release() {
        // Unregisters only when a listener exists, which avoids sending a null listener to the
        // service.
        if (callbackListener != null) {
            stopListening()
        }
        bindServiceHandler.removeListener(this)
        clearService()
    }

    /**
     * Runs on the threads that deliver the callbacks and only posts messages, so host state is
     * touched on the main thread. It is a nested class, not an inner one, so it holds only the
     * handler.
     */
    class CallbackListener(private val handler: Handler): XViewCallback.XViewCallbackStub() {
        override fun onViewInfoUpdated(uniqueId: String, info: XViewInfo?, options: Bundle?) {
            Log.i(TAG, "viewDataChanged: uniqueId:$uniqueId,viewInfo:$info,options:$options")
            // The message carries the uniqueId hash in arg1, 0 in arg2 and the info as obj.
            handler.obtainMessage(MSG_CALLBACK_VIEW_DATA, uniqueId.hashCode(), 0, info).sendToTarget()
        }

        override fun onTextDataChanged(uniqueId: String, options: Bundle?) {
            Log.i(TAG, "textDataChanged: uniqueId:$uniqueId,options:$options")
            // A null options bundle is replaced with an empty one, because the full uniqueId has
            // to travel in the bundle; the message itself carries only its hash.
            val data = options ?: Bundle()
            data.putString("uniqueId",uniqueId)
            handler.obtainMessage(MSG_CALLBACK_TEXT_DATA_CHANGED, uniqueId.hashCode(), 0, data).sendToTarget()
        }
    }

    /**
     * An inner class so that it can call the host's protected callbacks; it runs on the main
     * looper, so overrides run on the UI thread.
     */
    inner class HostHandler(looper: Looper): Handler(looper) {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // A message whose obj is null or not an XViewInfo is dropped; the id passed on is
                // the info's address-with-type string.
                MSG_CALLBACK_VIEW_DATA -> (msg.obj as? XViewInfo)?.let {
                    onViewInfoChanged(it.getAddressWithType(), msg.arg2, it)
                }

                MSG_CALLBACK_TEXT_DATA_CHANGED -> {
                    (msg.obj as Bundle).let { bundle ->
                        val uniqueId = bundle.getString("uniqueId") ?: ""
                        onViewDataChanged(uniqueId, msg.arg2, bundle)
                    }
                }
            }
        }
    }

}

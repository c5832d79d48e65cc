/*
 * Serves a bound AIDL interface through which clients register callbacks and receive Bundles
 * pushed by a subclass. A newly registered callback first gets the list from getPrimitiveData on a
 * background coroutine, then later updateData broadcasts. Direct calls are answered by
 * remoteServiceCallAction; both hooks default to null, meaning no initial data and no reply.
 */
package com.taltato.hearthstone.common

import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteCallbackList
import android.util.Log
import com.taltato.cardwidget.IRemoteService
import com.taltato.cardwidget.IRemoteServiceCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class DataBroadcastService: BaseService() {

    private val logTag = javaClass.simpleName
    private val mCallBacks = RemoteCallbackList<IRemoteServiceCallback?>()
    private val mBinder = RemoteBinder()
    inner class RemoteBinder: IRemoteService.Stub() {

        override fun registerCallback(callback: IRemoteServiceCallback?): Boolean  {
            val flag = mCallBacks.register(callback)
            // The dispatch runs whatever register returned.
            dispatchInitialData(callback)

            return flag
        }

        override fun unregisterCallback(callback: IRemoteServiceCallback?): Boolean {
            return mCallBacks.unregister(callback)
        }

        override fun callRemoteService(param: Bundle?): Bundle? {
           return remoteServiceCallAction(param)
        }
    }

    private fun dispatchInitialData(listener: IRemoteServiceCallback?) {
       CoroutineScope(Dispatchers.IO).launch {
            val data = getPrimitiveData()
            // One runCatching covers the whole list, so a failing onChanged skips the rest of that
            // listener's initial bundles.
            runCatching {
                data?.forEach {
                    listener?.onChanged(it)
                }
            }.onFailure {
                AppLogger.errorTagged(logTag,"doAfterStartListening onChanged error: ${it.message}")
            }
        }
    }

    fun updateData(data: Bundle) {
        // beginBroadcast must be paired with finishBroadcast; each callback has its own
        // runCatching, so one failing client doesn't stop the rest.
        val N = mCallBacks.beginBroadcast()
        for (i in 0 until N) {
            val call = mCallBacks.getBroadcastItem(i)
            runCatching {
                call?.onChanged(data)
            }.onFailure {
                Log.e(logTag, "updateData error: ${it.message}")
            }
        }
        mCallBacks.finishBroadcast()
    }

    override fun onBind(intent: Intent?): IBinder  {
        return mBinder
    }

    open suspend fun getPrimitiveData(): List<Bundle>? = null

    open fun remoteServiceCallAction(param: Bundle?): Bundle? = null
}

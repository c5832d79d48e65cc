package app.xview.service

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface

/**
 * The vendor companion apps' view service ("com.taltato.xService.BIND_SERVICE" in the companion
 * app and the watch app): text data such as a device's "BATTERY" by address, and listeners told
 * when it changes. Written from its callers; binder calls are served in-process only.
 */
interface XViewService : IInterface {
    fun getTextInfo(callingPackage: String, textType: String, address: String, bundle: Bundle?): Bundle?
    fun registerListener(callingPackage: String, listener: XViewCallback?)
    fun unregisterListener(callingPackage: String, listener: XViewCallback?)

    abstract class XViewServiceStub : Binder(), XViewService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            const val DESCRIPTOR = "com.taltato.xservice.IXViewService"

            fun asInterface(binder: IBinder?): XViewService? =
                binder?.queryLocalInterface(DESCRIPTOR) as? XViewService
        }
    }
}

/*
 * Supplies BindServiceHandler with the intent to bind XService and with the conversion of the
 * returned binder into XServiceInterface. The intent is built lazily on first use and then reused.
 */
package app.watch

import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import app.xview.service.BindServiceHandler

object XServiceClient : BindServiceHandler<XServiceInterface>() {
    override fun getBindIntent(): Intent {
        return serviceIntentLazy.value
    }

    override fun toInterface(service: IBinder): XServiceInterface? {
        // This is the standard AIDL conversion; it yields either a proxy or the local
        // implementation.
        return XServiceInterface.Stub.asInterface(service)
    }

    private val serviceIntentLazy = lazy {
        Intent("com.taltato.xservice.XSERVICE").apply {
            // The package and component together make the intent explicit, so only this one
            // service can be bound.
            setPackage("com.android.companiondevicemanager")
            component = ComponentName("com.android.companiondevicemanager",
                    "com.taltato.xservicecore.XService")
        }
    }
}

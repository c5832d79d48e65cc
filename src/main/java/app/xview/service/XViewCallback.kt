package app.xview.service

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import com.taltato.xservice.XViewInfo

/** Listener of an XViewService: a view's info or a text data (e.g. a battery) changed. */
interface XViewCallback : IInterface {
    fun onViewInfoUpdated(uniqueId: String, info: XViewInfo?, options: Bundle?)
    fun onTextDataChanged(uniqueId: String, options: Bundle?)

    abstract class XViewCallbackStub : Binder(), XViewCallback {
        override fun asBinder(): IBinder = this
    }
}

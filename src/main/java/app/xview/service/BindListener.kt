package app.xview.service

import android.os.IInterface

/** Told by a BindServiceHandler when its service is bound or lost. */
interface BindListener {
    fun onXServiceBind(service: IInterface?)
    fun onServiceUnbind()
}

package app.cardbind

import android.content.Context
import widget.settings.NtWidgetLog

/**
 * Base of the card service clients: reaches the host's bound CardWidgetService through
 * CardServiceHandler and keeps the service version of the current binding.
 */
abstract class BaseCardManager(context: Context) : CardServiceHandler.BindListener {

    /** Read from the service once per binding; -1 until then. */
    @Volatile
    private var serviceVersion = -1

    override fun onCardServiceBound(cardService: CardWidgetService?) {
        serviceVersion = -1
    }

    override fun onServiceUnbind() {
        serviceVersion = -1
    }

    /**
     * Rebinds and waits up to 1 second when the service is not alive; returns at once otherwise.
     */
    protected fun ensureServiceBound() {
        CardServiceHandler.withCardService { }
    }

    /**
     * Null while the service is not bound.
     */
    protected fun getService(): CardWidgetService? = CardServiceHandler.cardService

    /**
     * 0 when the service is not bound or the call fails; such results are not kept.
     */
    protected fun getServiceVersion(): Int {
        if (serviceVersion < 0) {
            val service = getService() ?: return 0
            serviceVersion = try {
                service.serviceVersion
            } catch (e: Throwable) {
                NtWidgetLog.error("Manager", "widget service dead?: $e")
                return 0
            }
        }
        return serviceVersion
    }
}

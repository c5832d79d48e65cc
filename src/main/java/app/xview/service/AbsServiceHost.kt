package app.xview.service

import android.os.IInterface
import android.util.Log

abstract class AbsServiceHost<T : IInterface> : BindListener {

    private var service: T? = null

    /**
     * Kept in a field so every checkService call gets the same callback instance.
     */
    private val serviceBindCallback = ::onXServiceBind

    override fun onXServiceBind(service: IInterface?) {
        // The service is stored before onServiceBound runs, so the hook can already use
        // getService.
        // Only a new service runs the hook: ensureServiceValid reports the current one here again.
        val changed = this.service !== service
        @Suppress("UNCHECKED_CAST")
        this.service = service as T?
        if (changed) onServiceBound()

        Log.i(TAG, "onServiceBind service = ${this.service}, isAlive = ${service?.asBinder()?.isBinderAlive}")
    }

    override fun onServiceUnbind() {
        clearService()
    }

    /**
     * 确保当前Service对象有效；
     * 有效性的检测通过onXServiceBind的回调进行
     */
    fun ensureServiceValid() {
        val startCheckTime = System.currentTimeMillis()
        val success = checkService(serviceBindCallback)
        // The check can succeed before the bind callback has set the service; createService fills
        // the gap.
        if (success && service == null) {
            Log.i(TAG, " xService is null, assign to it!!")
            service = createService()
        }
        Log.i(TAG, "Ensure service valid cost time = ${System.currentTimeMillis() - startCheckTime}, checkResult = $success")
    }

    fun getService(): T? {
        return service
    }

    /**
     * 创建Service对象
     */
    abstract fun createService(): T?

    /**
     * 检查服务绑定状态；
     * @param bindCallback 绑定时回调
     * @return 检查结果
     */
    abstract fun checkService(bindCallback: (IInterface?) -> Unit): Boolean

    /**
     * 服务绑定执行的方法
     */
    abstract fun onServiceBound()

    fun clearService() {
        service = null
    }

    companion object {
        private const val TAG = "AbsServiceHost"
    }

}

/*
 * Remote-service view that stores its service intent data under one JSON key.
 */
package app.player

class RemoteServiceViewElement(id: Int, viewType: String = "remote_service_view") : BaseView(id, viewType) {
    fun setRemoteViewService(serviceIntentInfo: IntentData) {
        json.put("set_remote_view_service", serviceIntentInfo)
    }
}

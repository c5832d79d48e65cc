/*
 * Runs a stop-share request for a widget on the IO dispatcher and reports the outcome as LoadState
 * events on a shared flow. The steps run in a fixed order: a validated-internet check, a lookup of
 * the widget's share info, a Loading event, then the request itself. Each failure emits a
 * localized Error and ends the coroutine.
 */
package app.interaction

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.taltato.hearthstone.photo.brarefen.entity.LoadState
import app.util.NetworkHelpers
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import telveria.StickerRepository

class SettingViewModel() : ViewModel() {
    private val tag = "SettingViewModel"

    /**
     * With no replay, an event emitted while nothing collects is dropped, so the screen must start
     * collecting before it calls stopShare.
     */
    private val _eventFlow = MutableSharedFlow<LoadState>()
    val eventFlow = _eventFlow.asSharedFlow()

    fun stopShare(context: Context, appWidgetId: Int?) {
        viewModelScope.launch(Dispatchers.IO) {
            // 网络校验
            if (!NetworkHelpers.hasValidatedInternet(context.applicationContext)) {
                val noNetworkTips = context.resources.getString(R.string.share_widget_no_network_tips)
                _eventFlow.emit(LoadState.Error(noNetworkTips))
                CardLabLogger.debugTagged(tag, "stopShare error, no network!")
                return@launch
            }

            // 获取请求参数
            val brareFenInfo = StickerRepository.getBrareFenInfo(context.applicationContext, appWidgetId ?: -1)
            if (brareFenInfo?.shareId.isNullOrBlank()) {
                val requestFailText = context.resources.getString(R.string.share_widget_request_fail_tips)
                _eventFlow.emit(LoadState.Error(requestFailText))
                CardLabLogger.debugTagged(tag, "stopShare error, $brareFenInfo is error!")
                return@launch
            }
            // 发起请求
            _eventFlow.emit(LoadState.Loading)

            // The !! holds because the blank check above has already returned for a null or blank
            // shareId.
            if (StickerRepository.requestStopShare(context.applicationContext, brareFenInfo?.shareId!!)) {
                _eventFlow.emit(LoadState.Complete("success"))
            } else {
                CardLabLogger.debugTagged(tag, "stopShare error, request is fails!")
                val requestFailText = context.resources.getString(R.string.share_widget_request_fail_tips)
                _eventFlow.emit(LoadState.Error(requestFailText))
            }
        }
    }
}

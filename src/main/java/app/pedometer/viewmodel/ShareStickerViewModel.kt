/*
 * View model that posts sticker share data and reports progress through the inherited uiState. It
 * emits Loading when the request flow starts, and Error with the exception message, or an empty
 * string if there is none, when the flow fails. It emits Complete carrying the given sticker info
 * for each value the flow emits.
 */
package app.pedometer.viewmodel

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.viewModelScope
import app.interaction.AppPagerViewModel
import app.shareinfo.ShareInfoRequestManager
import com.taltato.hearthstone.photo.brarefen.entity.LoadState
import com.taltato.cardservice.ShareStickerInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class ShareStickerViewModel : AppPagerViewModel() {

    fun shareSticker(context: Context, bundle: Bundle, stickerInfoBean: ShareStickerInfo){
        // The work runs on the IO dispatcher inside viewModelScope, so clearing the view model
        // cancels the request. collectLatest drops handling of an earlier value when a newer one
        // arrives.
        viewModelScope.launch(Dispatchers.IO){
            ShareInfoRequestManager.postSticker(context, bundle)
                .onStart { uiState.emit(LoadState.Loading) }
                .catch { uiState.emit(LoadState.Error(it.message ?: "")) }
                .collectLatest { uiState.emit(LoadState.Complete(stickerInfoBean)) }
        }
    }
}

/*
 * Posts a sticker through BrareFenNetProxy and reports progress on the inherited uiState as
 * Loading, then Complete or Error.
 */
package screentime.history

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.viewModelScope
import app.interaction.AppPagerViewModel
import photo.sync.BrareFenNetProxy
import com.taltato.hearthstone.photo.brarefen.entity.LoadState
import com.taltato.cardservice.ShareStickerInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class StickerInfoViewModel : AppPagerViewModel() {

    /**
     * The request is built from the context and bundle only; stickerInfoBean is just echoed back
     * in Complete.
     */
    fun submitSticker(context: Context, bundle: Bundle, stickerInfoBean: ShareStickerInfo) {
        // Runs on the IO dispatcher and is cancelled along with the view model's scope.
        viewModelScope.launch(Dispatchers.IO) {
            BrareFenNetProxy
                .postStickerFlow(context, bundle)
                .onStart {
                    uiState.emit(LoadState.Loading)
                }.catch {
                    // A throwable without a message is reported with an empty text.
                    uiState.emit(LoadState.Error(it.message ?: ""))
                }.collectLatest {
                    // Every emitted value produces a Complete that carries the passed bean, not
                    // the response.
                    uiState.emit(LoadState.Complete(stickerInfoBean))
                }
        }
    }
}

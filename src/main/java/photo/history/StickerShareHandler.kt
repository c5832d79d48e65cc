/*
 * Posts a sticker share through BrareFenNetProxy.postSticker and reports the progress of the
 * request through uiState.
 */
package photo.history

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.viewModelScope
import app.interaction.AppPagerViewModel
import com.taltato.cardservice.ShareStickerInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import photo.sync.BrareFenNetProxy
import com.taltato.hearthstone.photo.brarefen.entity.LoadState

class StickerShareHandler :  AppPagerViewModel() {
    fun shareSticker(context: Context, bundle: Bundle, stickerInfoBean: ShareStickerInfo) {
        // The work runs on the IO dispatcher in viewModelScope, so it is cancelled when the
        // ViewModel is cleared.
        viewModelScope.launch(Dispatchers.IO) {
             val responseFlow = BrareFenNetProxy.postSticker(context, bundle)
            responseFlow
                .onStart {
                    // Loading is emitted before the first response is collected.
                    uiState.emit(LoadState.Loading)
                }
                .catch { exception ->

                    uiState.emit(LoadState.Error(exception.message ?: ""))
                }
                .collectLatest {
                    // Every value the flow emits produces Complete with the caller's
                    // stickerInfoBean; the response content itself is never read. A failure emits
                    // Error with the exception message, or an empty string when the message is
                    // null.
                    uiState.emit(LoadState.Complete(stickerInfoBean))
                }

        }


    }
}

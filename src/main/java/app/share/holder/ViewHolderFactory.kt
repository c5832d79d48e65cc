/*
 * Inflates row layouts and wraps them in view holders for the share lists, choosing the holder
 * class by view type.
 */
package app.share.holder

import android.view.LayoutInflater
import android.view.ViewGroup
import app.share.binding.ShareInteractionInvalidBinding
import app.share.binding.ShareInteractionLoadingBinding

object ViewHolderFactory {
    /**
     * viewType is not read, so every call gives a PreviewViewHolder over a freshly inflated
     * invalid-interaction binding.
     */
    fun createInteractionPreviewViewHolder(
        viewType: Int,
        parent: ViewGroup,
    ): InteractionPreviewViewHolder<*> {
        // attachToRoot is false, so the layout gets the parent's layout params without being added
        // to it; RecyclerView attaches the row itself.
        val previewBinding =
            ShareInteractionInvalidBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false,
            )
        return PreviewViewHolder(previewBinding.root, previewBinding)
    }

    fun createViewHolder(
        viewType: Int,
        parent: ViewGroup,
    ): ShareHistoryBaseViewHolder<*> {
        // 101 gives the load-more holder, and any other value falls back to MessageViewHolder.
        return when (viewType) {
            // view type of the load-more item
            101 -> {
                val loadMoreBinding = ShareInteractionLoadingBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false,
                )
                HistoryLoadMoreViewHolder(loadMoreBinding.root, loadMoreBinding)
            }
            else -> {
                val messageBinding =
                    ShareInteractionInvalidBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false,
                    )
                MessageViewHolder(messageBinding.root, messageBinding)
            }
        }
    }
}

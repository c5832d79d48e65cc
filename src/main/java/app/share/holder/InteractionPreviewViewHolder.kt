/*
 * Base for preview-list holders: it keeps the row's view binding and makes subclasses bind one
 * item of type T.
 */
package app.share.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean

abstract class InteractionPreviewViewHolder<T>(view: View, viewBinding: ViewBinding) : RecyclerView.ViewHolder(view) {
    open val binding: ViewBinding = viewBinding

    abstract fun bind(previewBean: T)
}

package app.photo.viewHolder

import android.content.Context
import android.view.LayoutInflater
import com.taltato.hearthstone.R

/**
 * Builds the holders of the photo selection list.
 */
object ViewHolderFactory {
    fun create(context: Context, widgetId: Int): PhotoViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.card_photo_item, null, false)
        return PhotoViewHolder(view, widgetId)
    }
}

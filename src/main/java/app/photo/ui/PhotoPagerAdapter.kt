/*
 * Backs a ViewPager2 with one page per entry in the photo list, each page an image view filled by
 * Glide. Screen width and height are read once when the adapter is built and passed to every view
 * holder, which uses them as the Glide target size with fit-center scaling. onBindViewHolder casts
 * to PhotoViewHolder, the only holder type onCreateViewHolder creates, and hands off to bindPhoto.
 */
package app.photo.ui

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.net.toUri
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.taltato.hearthstone.R
import com.taltato.hearthstone.photo.bean.PhotoShowBean
import com.taltato.hearthstone.photo.utils.DisplayUtils

class PhotoPagerAdapter(
    private val context: Context,
    private val viewPager: ViewPager2,
    private val photos: List<PhotoShowBean>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Stays -1 only until init fills both values, which happens before any holder is created.
     */
    private var screenWidth = -1
    private var screenHeight = -1

    init {
        screenWidth = DisplayUtils.getScreenWidth(context)
        screenHeight = DisplayUtils.getScreenHeight(context)
    }

    fun bindPhoto(holder: PhotoViewHolder, position: Int) {
        holder.bind(photos[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.photo_vp_show_photo_item, parent, false)
        return PhotoViewHolder(view, screenWidth, screenHeight)
    }

    override fun getItemCount(): Int = photos.size

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        val photoViewHolder = holder as PhotoViewHolder
        bindPhoto(photoViewHolder, position)
    }

    class PhotoViewHolder(
        itemView: View, private val width: Int,
        private val height: Int,
    ) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Nullable lookup; if the layout lacks the image view, loadImage returns without loading
         * anything.
         */
        private var imageView: ImageView? = itemView.findViewById<ImageView?>(R.id.image)

        fun bind(photoShowBean: PhotoShowBean) {
            loadImage(photoShowBean)
        }

        private fun loadImage(bean: PhotoShowBean) {
            val context = imageView?.context ?: return
            val uri: Uri =
                if (bean.photoState == 3) bean.appPhotoUriPath.toUri() else bean.path.toUri()
            // The branch checks path, not the chosen uri. A state-3 bean with an empty path
            // therefore skips the uri and falls through to the drawable check.
            if (bean.path.length > 0) {
                imageView?.let {
                    Glide.with(context).load(uri).override(width, height)
                        .fitCenter().into(it)
                }
            } else if (bean.drawableId != -1) {
                // Fallback to a drawable resource. When path is empty and drawableId is -1, no
                // load is started.
                bean.drawableId.let { drawResId ->
                    imageView?.let {
                        Glide.with(context).load(drawResId).override(width, height)
                            .fitCenter().into(it)
                    }
                }
            }
        }
    }
}

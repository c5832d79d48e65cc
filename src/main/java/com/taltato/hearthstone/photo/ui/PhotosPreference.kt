/*
 * Shows one widget's photos as up to four thumbnails plus a "+N" count for the rest, and hides
 * itself when none are usable. setWidgetId must come first: it fetches the widget's data source,
 * sets the starting visibility and subscribes this object as a listener. Binding stores the item
 * view and fills the cells, and every finished photo operation rebinds through refreshPhotos. Taps
 * on any shown cell go to the single ClickListener.
 */
package com.taltato.hearthstone.photo.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.utils.widget.ImageFilterView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.photo.OperationParams
import app.photo.PhotoDataSource
import app.photo.PhotoManagerImpl
import app.photo.PhotoStateListener
import com.taltato.hearthstone.R
import com.taltato.hearthstone.photo.utils.ImageLoadUtils
import java.io.File

class PhotosPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : Preference(context, attrs, defStyleAttr, defStyleRes),
    PhotoStateListener {

    private var widgetManager: PhotoDataSource? = null
    private var listener: ClickListener? = null
    private var itemView: View? = null
    private var photoPaths: List<String>? = null
    /**
     * -1 means no widget is set yet; binding and refreshing only run when the id is above 0.
     */
    private var widgetId = -1

    fun setListener(listener: ClickListener) { this.listener = listener }

    fun setWidgetId(widgetId: Int) {
        this.widgetId = widgetId

        // applicationContext is passed so the data source does not hold the screen's context.
        widgetManager = PhotoManagerImpl.getInstance(context.applicationContext, this.widgetId)

        // Photos being deleted do not count, so a widget whose photos are all being deleted keeps
        // this preference invisible.
        val photos = widgetManager!!
            .getPhotoPaths()
            .filter { !it.isPendingDelete }
        setVisible(photos.isNotEmpty())

        widgetManager?.addListener(this)
    }

    override fun onPhotosOperationPost(operationAction: Int, params: OperationParams?) {
        refreshPhotos()
    }

    override fun onPhotosOperationPre(operationAction: Int, params: OperationParams?) {
        // no-op
    }

    override fun onAttached() {
        super.onAttached()
        // Re-subscribes after onDetached has removed this listener, so updates resume when the
        // preference is shown again.
        widgetManager?.addListener(this)
    }

    override fun onDetached() {
        super.onDetached()
        widgetManager?.removeListener(this)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Kept so that refreshes from listener callbacks can rebind without a new holder.
        itemView = holder.itemView
        if (widgetId > 0) {
            bindPhotos()
            registerListener()
        }
    }

    private fun registerListener() { widgetManager?.addListener(this) }
    private fun refreshPhotos() { if (widgetId > 0) bindPhotos() }

    private fun bindPhotos() {
        if (widgetId < 0) return
        // A callback can arrive before the first bind, when there is no view to fill yet.
        val root = itemView ?: return
        // Stricter than the check in setWidgetId because it also drops paths whose file is gone,
        // so a preference made visible there can still be hidden here.
        photoPaths = widgetManager
            ?.getPhotoPaths()
            ?.filter { !it.isPendingDelete }
            ?.map { it.path }
            ?.filter { File(it).exists() }
        val size = photoPaths?.size ?: 0
        if (size == 0) { setVisible(false); return }
        setVisible(true)

        // 1..3
        root.findViewById<ImageFilterView>(R.id.iv_1)?.apply {
            // A cell with no photo is made INVISIBLE rather than GONE, so it still keeps its
            // space.
            if (size > 0) { visibility = View.VISIBLE; photoPaths?.get(0)?.let { p -> ImageLoadUtils.loadImage(p, this) } }
            else visibility = View.INVISIBLE
            // Visibility is read when the tap happens, so a cell hidden by a later bind forwards
            // nothing.
            setOnClickListener { if (it.visibility == View.VISIBLE) listener?.onClick() }
        }
        root.findViewById<ImageFilterView>(R.id.iv_2)?.apply {
            if (size > 1) { visibility = View.VISIBLE; photoPaths?.get(1)?.let { p -> ImageLoadUtils.loadImage(p, this) } }
            else visibility = View.INVISIBLE
            setOnClickListener { if (it.visibility == View.VISIBLE) listener?.onClick() }
        }
        root.findViewById<ImageFilterView>(R.id.iv_3)?.apply {
            if (size > 2) { visibility = View.VISIBLE; photoPaths?.get(2)?.let { p -> ImageLoadUtils.loadImage(p, this) } }
            else visibility = View.INVISIBLE
            setOnClickListener { if (it.visibility == View.VISIBLE) listener?.onClick() }
        }

        // 第4格
        root.findViewById<FrameLayout>(R.id.fl)?.apply {
            // The fourth cell's frame appears only when there are more than three photos.
            visibility = if (size > 3) View.VISIBLE else View.INVISIBLE
            setOnClickListener { if (it.visibility == View.VISIBLE) listener?.onClick() }
        }

        val iv4 = root.findViewById<ImageFilterView>(R.id.iv_4)
        val tvCount = root.findViewById<TextView>(R.id.tv_count)

        // With exactly 4 photos the fourth image is shown. From 5 on it is replaced by the count,
        // so 7 photos give "+4".
        when {
            size < 4 -> { iv4?.visibility = View.INVISIBLE; tvCount?.visibility = View.GONE }
            size == 4 -> { iv4?.visibility = View.VISIBLE; tvCount?.visibility = View.GONE }
            else -> { iv4?.visibility = View.INVISIBLE; tvCount?.visibility = View.VISIBLE }
        }

        // 第4格赋图
        iv4?.takeIf { it.visibility == View.VISIBLE }?.let { img ->
            photoPaths?.get(3)?.let { p -> ImageLoadUtils.loadImage(p, img) }
        }
        // 数量显示
        tvCount?.takeIf { it.visibility == View.VISIBLE }?.let { tv ->
            tv.text = formatLeftCount(size - 3)
        }
    }

    private fun formatLeftCount(left: Int): CharSequence {
        // The count is at least 2 here, because this is reached only for 5 or more photos.
        // Anything above 999, such as 1200, shows as "+999".
        return if (left in 1..999) "+$left" else "+999"
    }

    /**
     * The callback does not say which cell was tapped.
     */
    interface ClickListener { fun onClick() }
}

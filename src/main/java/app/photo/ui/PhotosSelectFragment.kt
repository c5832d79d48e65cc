/*
 * Shows the photos from a PhotoSelectPresenter in a two-column grid, and acts as that presenter's
 * view: it refreshes the list, shows toasts and supplies the widget id and a context. onCreateView
 * must run first, because it reads the widget id argument, builds the presenter, finds the views
 * and attaches a PhotosAdapter over the presenter's list. Each later refresh notifies that adapter
 * and toggles the empty view. After layout, it checks whether the grid exactly fits the screen and
 * reports scroll and expansion state to a hosting PhotosSelectActivity.
 */
package app.photo.ui

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.photo.ui.PhotosSelectActivity
import com.taltato.hearthstone.photo.utils.DisplayUtils
import com.taltato.hearthstone.photo.utils.ToastUtils
import app.photo.bean.PhotoItem
import app.photo.viewHolder.PhotoViewHolder

class PhotosSelectFragment : Fragment(), PhotoSelectView {

    companion object{
        /**
         * Tag used for this fragment's debug log lines.
         */
        const val PHOTOS_SELECT_FRAGMENT_TAG = "PhotosSelectFragment"
    }
    private var rootView: View? = null
    private var widgetId: Int = -1
    private var recyclerView: RecyclerView? = null
    private var emptyView: TextView? = null
    private var presenter: PhotoSelectPresenter? = null

    override fun refreshItems(scrollToBottom: Boolean, isAddFlag: Boolean) {
        recyclerView?.adapter?.notifyDataSetChanged()
        updateEmptyState()
        // Posting defers the scroll checks until the RecyclerView has handled the change, so
        // childCount and canScrollVertically reflect the new items. Note that isAddFlag becomes
        // updateScrollState's first argument and scrollToBottom its second.
        recyclerView?.post {
            updateScrollState(isAddFlag, scrollToBottom)
        }
    }

    override fun showToast(message: String) {
        ToastUtils.showShortToast(requireContext(), message)
    }

    override fun getWidgetId(): Int {
        return widgetId
    }

    override fun requireHostContext(): Context {
        return requireContext()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        AppLogger.debugTagged(PHOTOS_SELECT_FRAGMENT_TAG, "onCreateView")
        rootView = LayoutInflater.from(context)
            .inflate(R.layout.fragment_photos_select, null)
        // With no arguments bundle, widgetId keeps -1. With a bundle that lacks the key,
        // Bundle.getInt returns 0.
        widgetId = arguments?.getInt("widget_id") ?: widgetId
        // The presenter and views must exist before setupRecyclerView, which reads
        // presenter.getPhotos() and configures recyclerView.
        presenter = PhotoSelectPresenter(this)
        bindViews()
        setupRecyclerView()
        return rootView
    }

    private fun setupRecyclerView() {
        recyclerView?.apply {
            layoutManager = GridLayoutManager(context, 2)
            // Without a presenter, the adapter gets an empty list.
            val items = presenter?.getPhotos() ?: arrayListOf()
            adapter = PhotosAdapter(widgetId, items)
            addItemDecoration(SpacingItemDecoration(this))
            updateEmptyState()
        }

    }

    private fun bindViews() {
        recyclerView = rootView?.findViewById(R.id.rv)
        emptyView = rootView?.findViewById(R.id.empty_view)
    }

    class SpacingItemDecoration(private val rv: RecyclerView) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State,
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            // Each cell gets 5dp on both sides, so the gap between the two columns is 10dp, plus
            // 10dp below every row.
            outRect.left = DisplayUtils.dp2px(rv.context, 5)
            outRect.right = DisplayUtils.dp2px(rv.context, 5)
            outRect.bottom = DisplayUtils.dp2px(rv.context, 10)
        }
    }

    override fun onDestroy() {
        presenter?.onDestroy()
        AppLogger.debugTagged(PHOTOS_SELECT_FRAGMENT_TAG, "onDestroy")
        super.onDestroy()
    }

    // 这里添加底部导航条适配内容
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // 只有手势导航下才用全面屏
        val isNarrowNav = Settings.Secure.getInt(
            activity?.contentResolver,
            "navigation_mode",
            0
        ) == 2
        // The listener is installed only when the navigation_mode setting is not 2. It adds the
        // navigation bar's bottom inset to the padding captured here. Using the captured value
        // rather than v.paddingBottom stops repeated inset dispatches from stacking up.
        if (!isNarrowNav) {
            val originalPaddingBottom = view.paddingBottom

            view.setOnApplyWindowInsetsListener { v, insets ->
                val navBarInset = WindowInsetsCompat.toWindowInsetsCompat(insets).getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                v.setPadding(
                    v.paddingStart,         // 保持原始左边距
                    v.paddingTop,           // 保持原始上边距
                    v.paddingEnd,           // 保持原始右边距
                    originalPaddingBottom + navBarInset  // 添加导航栏高度到原始底部边距
                )
                insets
            }
        }

        super.onViewCreated(view, savedInstanceState)
    }

    // 选择模式回调
    fun setSelectionMode(mode: Int) {
        // Mode 1 clears the selected flag on every PhotoItem in the adapter's list. Either way,
        // only holders of children currently laid out are then given the mode.
        if (mode == 1) {
            // 模式为1时清除所有照片的选中状态
            (recyclerView?.adapter as? PhotosAdapter)
                ?.getItems()
                ?.mapNotNull { it as? PhotoItem }
                ?.forEach { it.isSelected = false }
        }
        recyclerView?.apply {
            for (i in 0 until childCount) {
                val holder = getChildViewHolder(getChildAt(i))
                when (holder) {
                    is PhotoViewHolder -> {
                        holder.setMode(mode)
                    }
                }
            }
        }
    }

    /**
     * Case by case: first and second flags true with a misaligned grid reports scrollable and
     * collapsed, then jumps to the last item. First flag true otherwise does nothing. First flag
     * false reports scrollable with expansion left null when misaligned, or not scrollable and
     * expanded when aligned.
     */
    private fun updateScrollState(switchConfigChange: Boolean, switchState: Boolean) {
        val misaligned = isMisaligned()
        if (switchConfigChange && switchState && misaligned) {
            val itemCount = recyclerView?.adapter?.itemCount ?: 0
            notifyActivityScrollState(rvCanScroll = true, expanded = false)
            scrollToLast(itemCount)
        } else if (!switchConfigChange) {
            if (misaligned) {
                notifyActivityScrollState(rvCanScroll = true, expanded = null)
            } else {
                notifyActivityScrollState(rvCanScroll = false, expanded = true)
            }
        }
    }

    /**
     * The grid is aligned only when every item is a laid-out child and the list can scroll neither
     * up nor down. The first and last children's visible heights must also be within 1px of
     * (screen width − 58dp) / 2. Example: width 1080px at 3x density gives (1080 − 174) / 2 =
     * 453px. An empty list counts as aligned.
     */
    private fun isMisaligned(): Boolean {
        val recyclerView = recyclerView
        val itemCount = recyclerView?.adapter?.itemCount ?: 0
        if (itemCount == 0) return false
        val childCount = recyclerView?.childCount ?: -1
        val atBottom = isAtBottom()
        val atTop = isAtTop()
        var aligned = itemCount == childCount && atBottom && atTop
        if (itemCount > 0) {
            if (aligned) {
                val context = context
                // Without a context, the target height is 0.
                val targetHeight = if (context != null) {
                    val screenWidth = DisplayUtils.getScreenWidth(context)
                    val padding = DisplayUtils.dp2px(context, 58)
                    (screenWidth - padding) / 2
                } else 0
                val firstHeight = recyclerView?.getChildAt(0)?.let {
                    val rect = Rect()
                    it.getLocalVisibleRect(rect)
                    rect.height()
                } ?: -1
                // With a single item, the last-cell check is skipped (-1). If that child cannot be
                // found, its height counts as 0.
                val alignLastHeight = if (itemCount - 1 > 0) {
                    recyclerView?.getChildAt(itemCount - 1)?.let {
                        val rect = Rect()
                        it.getLocalVisibleRect(rect)
                        rect.height()
                    } ?: 0
                } else -1
                aligned = aligned && (firstHeight == -1 || Math.abs(targetHeight - firstHeight) <= 1)
                aligned = aligned && (alignLastHeight == -1 || Math.abs(targetHeight - alignLastHeight) <= 1)

            }
        }
        return !aligned
    }

    private fun isAtBottom(): Boolean {
        val itemCount = recyclerView?.adapter?.itemCount ?: -1
        return if (recyclerView != null && itemCount > 0) {
            // Being unable to scroll downward (direction 1) means the list is at its bottom.
            !recyclerView?.canScrollVertically(1)!!
        } else {
            false
        }
    }

    private fun isAtTop(): Boolean {
        val itemCount = recyclerView?.adapter?.itemCount ?: -1
        return if (recyclerView != null && itemCount > 0) {
            !recyclerView!!.canScrollVertically(-1)
        } else {
            false
        }
    }

    private fun scrollToLast(itemCount: Int) {
        recyclerView?.apply {
            if (itemCount > 0) {
                try {
                    // Exceptions from scrollToPosition are logged and swallowed, so a stale count
                    // does not crash the refresh.
                    scrollToPosition(itemCount - 1)
                } catch (e: Exception) {
                    AppLogger.debugTagged(PHOTOS_SELECT_FRAGMENT_TAG, "recycleView calculation count error")
                }
            }
        }
    }


    suspend fun hasSelectedPhotos(): Boolean {
        // Returns false when no presenter exists.
        return presenter?.checkCanAdd() ?: false
    }

    private fun updateEmptyState() {
        presenter?.let {
            // Emptiness is judged from the presenter's list, not the adapter's count. Nothing
            // changes while the presenter is null.
            if (it.getPhotos().isEmpty()) {
                recyclerView?.visibility = View.GONE
                emptyView?.visibility = View.VISIBLE
            } else {
                recyclerView?.visibility = View.VISIBLE
                emptyView?.visibility = View.GONE
            }
        }
    }

    /**
     * This is ignored when the host activity is not a PhotosSelectActivity.
     */
    private fun notifyActivityScrollState(rvCanScroll: Boolean, expanded: Boolean?) {
        (activity as? PhotosSelectActivity)?.onListScrollChanged(rvCanScroll, expanded)
    }

}

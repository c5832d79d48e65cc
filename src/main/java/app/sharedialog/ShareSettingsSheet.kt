/*
 * Presents a tall, non-draggable bottom sheet that hosts ShareHistorySettingsPrefsFragment under a
 * custom title bar. newInstance stores a Bundle as arguments, and showContentFragment passes those
 * same arguments to the child. Once the view exists, onViewCreated sets up the title bar, the
 * child fragment and the navigation bar. onStart then sizes the sheet and posts a peek-height
 * update to run after layout.
 */
package app.sharedialog

import android.graphics.Color
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.DialogFragment
import app.share.binding.ShareHistorySettingsBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.taltato.hearthstone.R
import app.util.DisplayHelpers

class ShareSettingsSheet : BottomSheetDialogFragment() {

  private var binding: ShareHistorySettingsBinding? = null
  private val requireBinding: ShareHistorySettingsBinding
    get() = binding!!

  /**
   * Sets the peek height to the measured height of the content. The casts require the root's
   * parent to be the sheet inside a CoordinatorLayout with a BottomSheetBehavior; otherwise they
   * throw.
   */
  private fun adjustSheetHeight(view: View) {
    val bottomSheet = view.parent as View
    ((bottomSheet.layoutParams as CoordinatorLayout.LayoutParams).behavior as BottomSheetBehavior<*>)
      .peekHeight = view.measuredHeight
  }

  private fun setupToolbar() {
    val onCloseClickListener: View.OnClickListener = View.OnClickListener {
      activity?.finish()
    }

    // The close icon keeps a listener that finishes the host activity, but INVISIBLE hides it
    // while keeping its space in the layout.
    requireBinding.shareTitleLayout.closeIcon.setOnClickListener(onCloseClickListener)
    requireBinding.shareTitleLayout.closeIcon.visibility = View.INVISIBLE
    // The settings icon is reused as a back arrow that dismisses only this sheet.
    requireBinding.shareTitleLayout.settingIcon.apply {
      setImageResource(R.drawable.share_settings_arrow_back)
      contentDescription = context.getString(R.string.back_description)
    }
    requireBinding.shareTitleLayout.titleText.text = resources.getString(R.string.share_interaction_setting_text_settings)

    requireBinding.shareTitleLayout.settingIcon.setOnClickListener {
      dismiss()
    }
  }

  private fun showContentFragment() {
    val fragment = ShareHistorySettingsPrefsFragment::class.java
    val transaction = childFragmentManager.beginTransaction()
    // Replacing by class lets the child fragment manager create the fragment with the sheet's own
    // arguments.
    transaction.replace(R.id.fragment_container_view, fragment, arguments)
    transaction.commit()
  }

  companion object {
    fun newInstance(bundle: Bundle): ShareSettingsSheet {
      val fragment = ShareSettingsSheet()
      fragment.arguments = bundle
      return fragment
    }
  }

  private fun setupNavigationBar() {
    dialog?.apply {
      // Makes the navigation bar transparent and stops the system from adding a contrast scrim
      // behind it.
      window?.navigationBarColor = Color.TRANSPARENT
    }

    dialog?.apply {
      window?.isNavigationBarContrastEnforced = false
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_NoWiredStrapInNavigationBar)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {

    val array = SparseArray<Float>(0)
    array.clear()
    array.put(0, 1f)
    binding = ShareHistorySettingsBinding.inflate(inflater, container, false)
    return requireBinding.root
  }

  override fun onStart() {
    super.onStart()

    val bottomSheetDialog = dialog as? BottomSheetDialog
    if (bottomSheetDialog != null) {
      val bottomSheet: View? = bottomSheetDialog.delegate.findViewById(com.google.android.material.R.id.design_bottom_sheet)
      // The sheet height is the screen height minus a top margin; for example, 2400 px minus a 96
      // px margin gives 2304 px. Without a context the height falls back to 0.
      val height: Int = context?.run {
        val screenHeight: Int = DisplayHelpers.getScreenHeight(this)
        val shareHistorySheetMarginTop: Int =
          this.resources.getDimensionPixelSize(R.dimen.share_history_sheet_margin_top)
        screenHeight - shareHistorySheetMarginTop
      } ?: 0
      bottomSheet?.layoutParams?.height = height

      getView()?.let { rootView ->
        rootView.post {
          adjustSheetHeight(rootView)
        }
      }
      dialog?.window?.run {
        setWindowAnimations(R.style.Theme_CustomAppearAnim)
      }

      bottomSheet?.run {
        val bottomSheetBehavior = BottomSheetBehavior.from(this)
        // Dragging is turned off, so a swipe cannot move or close the sheet.
        bottomSheetBehavior.isDraggable = false
      }
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupToolbar()
    // Add child fragment here
    showContentFragment()
    setupNavigationBar()
  }
}

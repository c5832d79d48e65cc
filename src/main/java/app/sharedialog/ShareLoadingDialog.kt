/*
 * Shows a loading indicator from a fixed layout. In onStart the window is made square, at about
 * 48.6% of the screen width per side, over a half-dimmed background.
 */
package app.sharedialog

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.taltato.hearthstone.R

class ShareLoadingDialog : DialogFragment() {
  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {

    return inflater.inflate(R.layout.dialog_stop_loading, container, false)
  }

  override fun onStart() {
    super.onStart()

    // change UI width and height
    val width: Int;
    val height: Int;
    val displayMetrics = DisplayMetrics();
    // On a 1080 px wide screen this gives 1080 * 0.48647 = 525.39, truncated to 525 px for both
    // width and height.
    val x = (requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
      ?.let { displayMetrics.widthPixels * 0.48647f }?.toInt())

    dialog?.window?.run {
      width = x ?: 0
      height = x ?: 0
      setLayout(width, height)
    }

    //窗口蒙版
    val params = dialog?.window?.attributes
    params?.dimAmount = 0.5f
    dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    dialog?.window?.attributes = params

    dialog?.window?.setBackgroundDrawableResource(R.drawable.share_confirm_dialog_bg)

  }

  companion object {
    private const val TAG = "BrareFenLoadingDialog"
    fun getTag() = TAG
  }
}

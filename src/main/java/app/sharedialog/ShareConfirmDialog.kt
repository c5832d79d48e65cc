/*
 * Builds a confirmation dialog with a title, a description, an image and up to three buttons, all
 * taken from values stored by chained setters. The setters only assign fields, and onCreateDialog
 * reads them once: it inflates the binding into an AlertDialog and wires each button to its
 * listener, which receives the dialog itself. The setters therefore have to be called before the
 * framework creates the dialog. onStart then widens the window to 86% of the screen width.
 */
package app.sharedialog

import android.app.Dialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.share.binding.BrareFenConfirmBinding
import com.bumptech.glide.Glide
import com.taltato.hearthstone.R

class ShareConfirmDialog : DialogFragment() {
  private var title: String? = null
  private var description: String? = null


  /**
   * Image size in dp. It is applied only when both values are positive; otherwise the layout keeps
   * its own size for the image view.
   */
  private var imageWidth: Int = -1;
  private var imageHeight: Int = -1;
  private var avatarUrl: String? = null

  private var imageUri: Uri? = null
  private var avatarRes: Int = -1
  private var positiveText: String? = null
  private var neutralText: String? = null
  private var negativeText: String? = null
  /**
   * A resource id is used only when it is positive and only when the matching literal text is null
   * or empty, so literal text always wins.
   */
  private var positiveTextRes: Int = -1

  private var neutralTextRes: Int = -1

  private var negativeTextRes: Int = -1
  private var extraWidth: Int = -1
  private var extraHeight: Int = -1

  private var positiveListener: ((ShareConfirmDialog) -> Unit)? =
    null
  private var neutralListener: ((ShareConfirmDialog) -> Unit)? =
    null
  private var negativeListener: ((ShareConfirmDialog) -> Unit)? =
    null

  private var dismissListener: ((ShareConfirmDialog) -> Unit)? =
    null

  private var binding: BrareFenConfirmBinding? = null
  /**
   * Throws until onCreateDialog has assigned binding, so it must not be read before the dialog is
   * created.
   */
  private val requireBinding: BrareFenConfirmBinding
    get() = binding!!

  /**
   * Scales by densityDpi / 160 and truncates the result. For example, at 480 dpi, 40 dp becomes 40
   * * 3.0 = 120 px.
   */
  private fun dpToPx(dp: Int): Int {
    val densityDpi = requireContext().resources.displayMetrics.densityDpi
    return (dp * (densityDpi / 160f)).toInt()
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val builder = AlertDialog.Builder(requireContext())

    binding = BrareFenConfirmBinding.inflate(layoutInflater, null, false)

    builder.setView(requireBinding.root)

    requireBinding.titleText.text = this.title
    requireBinding.descText.text = this.description

    if (imageWidth > 0 && imageHeight > 0) {
      val params = requireBinding.userAvatar.layoutParams
      params.width = dpToPx(imageWidth)
      params.height = dpToPx(imageHeight)

      requireBinding.userAvatar.layoutParams = params
    }

    // The image source is chosen in this order: a positive drawable id, then a non-empty URL
    // loaded through Glide with the default avatar as placeholder, then the stored Uri. If none is
    // set, the view stays as inflated.
    if (avatarRes > 0) {
      requireBinding.userAvatar.setImageResource(avatarRes)
    } else if (!avatarUrl.isNullOrEmpty()) {
      Glide.with(requireContext()).load(avatarUrl)
        .placeholder(R.drawable.ic_share_widget_default_avatar).into(requireBinding.userAvatar)
    } else {
      imageUri?.let {
        requireBinding.userAvatar.setImageURI(it)
      }
    }

    if (!positiveText.isNullOrEmpty()) {
      requireBinding.button1.text = positiveText
    } else if (positiveTextRes > 0) {
      requireBinding.button1.text = resources.getString(positiveTextRes)
    }

    // A click only forwards to the listener. Nothing here dismisses the dialog, so the listener
    // has to do that if it is wanted.
    requireBinding.button1.setOnClickListener {
      positiveListener?.invoke(this)
    }

    // The second button is made visible only when it gets text from one of the two sources.
    if (!neutralText.isNullOrEmpty()) {
      requireBinding.button2.visibility = View.VISIBLE
      requireBinding.button2.text = neutralText
    } else if (neutralTextRes > 0) {
      requireBinding.button2.visibility = View.VISIBLE
      requireBinding.button2.text = resources.getString(neutralTextRes)
    }

    requireBinding.button2.setOnClickListener {
      neutralListener?.invoke(this)
    }

    if (!negativeText.isNullOrEmpty())  {
      requireBinding.button3.text = negativeText
    } else if (negativeTextRes > 0) {
      requireBinding.button3.text = resources.getString(negativeTextRes)
    }

    requireBinding.button3.setOnClickListener {
      negativeListener?.invoke(this)
    }

    val alertDialog: Dialog = builder.create()
    alertDialog.window?.setBackgroundDrawableResource(R.drawable.share_confirm_dialog_trans_bg)
    return alertDialog
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_NoWiredStrapInNavigationBar)
  }

  fun setPositiveListener(positiveClickListener: (ShareConfirmDialog) -> Unit) = apply {
    this.positiveListener = positiveClickListener
  }

  fun setPositiveTextRes(positiveRes: Int) = apply {
    this.positiveTextRes = positiveRes
  }

  fun setNegativeListener(negativeClickListener: (ShareConfirmDialog) -> Unit) = apply {
    this.negativeListener = negativeClickListener
  }

  fun setNegativeTextRes(negativeRes: Int) = apply {
    this.negativeTextRes = negativeRes
  }

  fun setDescription(des: String) = apply {
    this.description = des
  }

  fun setImageSize(width: Int, height: Int) = apply {
    this.imageWidth = width;
    this.imageHeight = height;
  }

  fun setTitle(title: String) = apply {
    this.title = title
  }

  fun setImageUri(topImageUri: Uri) = apply {
    this.imageUri = topImageUri
  }

  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)
    // Runs after the base dismiss handling, passing this fragment to the listener.
    dismissListener?.invoke(this);
  }

  override fun onStart() {
    super.onStart()

    val displayMetrics = DisplayMetrics()
    // The width is 86% of the display width, truncated: a 1080 px wide screen gives 928 px. The
    // height wraps the content.
    val width = (requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
      ?.let { displayMetrics.widthPixels * 0.86f }?.toInt() ?: 0)

    dialog?.window?.run {
      setLayout(
        width, // 宽度调整为屏幕宽度的 86%
        ViewGroup.LayoutParams.WRAP_CONTENT
      )
    }
  }


  companion object {
    /**
     * Returns a fresh instance on which the setter chain starts.
     */
    fun create() = ShareConfirmDialog()

  }
}

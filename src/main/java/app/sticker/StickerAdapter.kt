/*
 * Feeds a RecyclerView in which each item is a page of nine sticker slots, filled from a map of
 * sticker-code lists keyed by page. onBindViewHolder hands each page to bindSticker. bindSticker
 * loads every code into a slot, labels the slot for accessibility and wires a click that reports
 * the code and then moves the selection. The selected view and the padding value are shared by all
 * pages of the adapter.
 */
package app.sticker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.share.binding.ShareReactionVpItemBinding
import app.util.DisplayHelpers
import telveria.loadStickerInto

class StickerAdapter(private val context: Context, private val data: LinkedHashMap<Int, List<String>>) :
    RecyclerView.Adapter<StickerAdapter.StickerViewHolder>() {
  private val logTag = "ShareReactVpAdapter"
  private var clickListener: ((Int, String) -> Unit)? = null

  private var selectedPadding: Int = -1
  private var selectedView: View? = null

  init {
    loadPadding()
  }

  private fun loadPadding() {
    selectedPadding = DisplayHelpers.dpToPx(context, 7)
  }

  /**
   * Maps known codes to readable names for the content description. Any other code is returned
   * unchanged as its own label.
   */
  private fun getStickerLabel(stickerCode: String): String {
    return when (stickerCode) {
      "thumbup" -> "Thumbs Up"
      "applaud" -> "Clapping Hands"
      "onehundred" -> "Hundred Points"
      "peek" -> "Eyes"
      "heart" -> "Red Heart"
      "torch" -> "Fire"
      "cryface" -> "Face with Tears of Joy"
      "jellyfish" -> "Melting Face"
      "heartfaced" -> "Smiling Face with Hearts"
      else -> stickerCode
    }
  }

  private fun getStickerView(binding: ShareReactionVpItemBinding, index: Int): ImageView? {
    // Slots repeat every nine entries. For example, index 10 maps to 10 % 9 = 1, the second icon,
    // so in a list longer than nine the later codes are bound over earlier slots.
    val stickerIndex = index % 9
    return when (stickerIndex) {
      0 -> binding.reactionIcon1
      1 -> binding.reactionIcon2
      2 -> binding.reactionIcon3
      3 -> binding.reactionIcon4
      4 -> binding.reactionIcon5
      5 -> binding.reactionIcon6
      6 -> binding.reactionIcon7
      7 -> binding.reactionIcon8
      8 -> binding.reactionIcon9
      else -> null
    }
  }

  fun bindSticker(holder: StickerViewHolder, position: Int) {
    // The map is read by the key equal to the adapter position, not by insertion order. A missing
    // key leaves the page as inflated.
    val subData = data[position]
    subData?.forEachIndexed { index, stickerCode ->
      getStickerView(holder.getBinding(), index)?.let { stickerView ->
        stickerView.setOnClickListener {
          clickListener?.invoke(index, stickerCode)
          updateSelection(stickerView, stickerCode)
        }
        context.loadStickerInto(stickerCode, stickerView)
        stickerView.contentDescription = "Sticker:" + getStickerLabel(stickerCode)
      }
    }
  }

  private fun updateSelection(imageView: ImageView?, sticker: String) {
    // A tap on the already selected sticker returns early, because every selected view is tagged
    // with its code.
    if (sticker == (selectedView?.tag ?: -1)) return

    // The tapped view loses its padding and the previously selected view gets the 7 dp padding
    // back. For example, tapping heart then torch leaves torch at 0 and heart at 7 dp.
    imageView?.setPadding(0, 0, 0, 0)
    imageView?.tag = sticker

    selectedView?.let { selectedView ->
      selectedView.setPadding(selectedPadding, selectedPadding, selectedPadding, selectedPadding)
    }
    selectedView = imageView
  }

  override fun getItemCount(): Int {
    return data.size
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerViewHolder {
    val binding = ShareReactionVpItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    return StickerViewHolder(binding.root, binding)
  }

  class StickerViewHolder(view: View, private val binding: ShareReactionVpItemBinding) : RecyclerView.ViewHolder(view) {
    fun getBinding(): ShareReactionVpItemBinding {
      return binding
    }
  }

  fun setClickListener(click: (Int, String) -> Unit) {
    this.clickListener = click
  }

  override fun onBindViewHolder(holder: StickerViewHolder, position: Int) {
    bindSticker(holder, position)
  }
}

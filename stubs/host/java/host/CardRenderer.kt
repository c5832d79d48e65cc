/*
 * Stand-in for the launcher's card host: its card renderer, kept plain. It inflates a card's
 * config_info.layout_id from the provider's package at the widget's size, applies the plain view ops
 * (visibility, text, text colour and size, image, background, size, margins, padding) and the first
 * pages of view pagers, and draws the result into a PNG. Other ops are left out.
 */
package host

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class CardRenderer(private val context: Context) {

    /** The card's view tree, laid out at width x height pixels. */
    fun inflate(card: JSONObject, width: Int, height: Int): View {
        val root = FrameLayout(context)
        root.addView(inflateLayout(card), FrameLayout.LayoutParams(width, height))
        val widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        // Twice: view pagers add their pages during the first layout.
        repeat(2) {
            root.measure(widthSpec, heightSpec)
            root.layout(0, 0, width, height)
        }
        return root
    }

    fun render(card: JSONObject, width: Int, height: Int, file: File) {
        val view = inflate(card, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A layout (config_info.layout_id or a page's layout_id) with its view_info applied. */
    private fun inflateLayout(layout: JSONObject): View {
        val layoutId = layout.optJSONObject("config_info")?.optInt("layout_id") ?: layout.getInt("layout_id")
        val view = LayoutInflater.from(context).inflate(layoutId, FrameLayout(context), false)
        val views = layout.optJSONArray("view_info") ?: JSONArray()
        for (i in 0 until views.length()) {
            val info = views.optJSONObject(i) ?: continue
            view.findViewById<View>(info.optInt("view_id"))?.let { apply(it, info) }
        }
        return view
    }

    private fun apply(view: View, info: JSONObject) {
        for (key in info.keys()) {
            val value = info.get(key)
            runCatching {
                when (key) {
                    "setVisibility" -> view.visibility = value as Int
                    "setBackgroundResource" -> view.setBackgroundResource(value as Int)
                    "layout_width" -> size(view, value.toString(), true)
                    "layout_height" -> size(view, value.toString(), false)
                    "paddingLeft" -> view.setPadding(value as Int, view.paddingTop, view.paddingRight, view.paddingBottom)
                    "paddingTop" -> view.setPadding(view.paddingLeft, value as Int, view.paddingRight, view.paddingBottom)
                    "paddingRight" -> view.setPadding(view.paddingLeft, view.paddingTop, value as Int, view.paddingBottom)
                    "paddingBottom" -> view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, value as Int)
                    "layout_marginStart", "layout_marginLeft" -> margins(view) { it.marginStart = value as Int }
                    "layout_marginEnd", "layout_marginRight" -> margins(view) { it.marginEnd = value as Int }
                    "layout_marginTop" -> margins(view) { it.topMargin = value as Int }
                    "layout_marginBottom" -> margins(view) { it.bottomMargin = value as Int }
                    "setText" -> (view as TextView).text = text(value as JSONObject)
                    "setTextColor" -> (view as TextView).setTextColor(value as Int)
                    "setTextColor_with_res_id" -> (view as TextView).setTextColor(context.getColor(value as Int))
                    "setTextSize_with_unit" -> (value as JSONArray).let {
                        (view as TextView).setTextSize(it.getInt(0), it.getJSONObject(1).getDouble("param_value").toFloat())
                    }
                    "setAllCaps" -> (view as TextView).isAllCaps = value as Boolean
                    "setGravity" -> (view as TextView).gravity = value as Int
                    "setImageResource" -> (view as ImageView).setImageResource(value as Int)
                    "setImageURI" -> (view as ImageView).setImageURI(Uri.parse(value.toString()))
                    "setImageTintList" -> (view as ImageView).imageTintList = ColorStateList.valueOf(value as Int)
                    "adapter_data" -> pages(view, value as JSONArray)
                }
            }.onFailure { println("render: ${info.optString("view_type")} ${context.resources.getResourceEntryName(view.id)} $key: $it") }
        }
    }

    private fun text(param: JSONObject): CharSequence =
        if (param.optInt("param_type") == 5) context.getString(param.getInt("param_value")) else param.optString("param_value")

    private fun size(view: View, value: String, width: Boolean) {
        val px = value.toIntOrNull() ?: return
        val params = view.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (width) params.width = px else params.height = px
        view.layoutParams = params
    }

    private fun margins(view: View, set: (ViewGroup.MarginLayoutParams) -> Unit) {
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let { set(it); view.layoutParams = it }
    }

    /** The pages of a view pager, each a layout with its own view_info. */
    private fun pages(view: View, pages: JSONArray) {
        val layouts = (0 until pages.length()).mapNotNull { pages.optJSONObject(it) }
        when (view) {
            is ViewPager2 -> view.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = layouts.size
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                    FrameLayout(parent.context).apply {
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    }
                ) {}
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    (holder.itemView as FrameLayout).apply { removeAllViews(); addView(inflateLayout(layouts[position])) }
                }
            }
            is ViewGroup -> if (layouts.isNotEmpty()) view.addView(inflateLayout(layouts[0]))
        }
    }
}

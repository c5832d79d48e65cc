/*
 * A concrete skeleton view with no behavior of its own; onDraw and onLayout defer to
 * BaseSkeletonView, and @JvmOverloads supplies the View constructors that XML inflation calls.
 */
package com.taltato.common.widgets.skeleton.view

import com.taltato.common.widgets.skeleton.BaseSkeletonView

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet

class SkeletonView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
  defStyleRes: Int = 0
) : BaseSkeletonView(context, attrs, defStyleAttr, defStyleRes) {

  override fun onDraw(canvas: Canvas) {
    super<BaseSkeletonView>.onDraw(canvas)
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super<BaseSkeletonView>.onLayout(changed, left, top, right, bottom)
  }

}

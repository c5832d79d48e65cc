/*
 * Draws one dot per page of a ViewPager2 found by id under this view's parent, with the selected
 * page's dot opaque and the rest faint. attachPager binds the pager whenever setPageListener or
 * onAttachedToWindow runs, so either call order works, and detaching unregisters the callback. The
 * callback only tracks the selected page; the page count is read when the pager is bound and in
 * refreshDotIfItemCountChanged.
 */
package com.taltato.cardwidget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager2.widget.ViewPager2

/**
 * Page dots of a ViewPager2 that sits in the same parent: one dot per page, the current one
 * opaque. setPageListener names the pager by its view id.
 */
class NTPageIndicatorDot @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Stays NO_ID until setPageListener runs, and findViewById finds nothing for NO_ID, so
     * attachPager does nothing until then.
     */
    private var viewPagerId = NO_ID
    private var viewPager: ViewPager2? = null
    private var itemCount = 0
    private var current = 0

    var dotColor: Int = Color.GRAY

    private val callback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            current = position
            invalidate()
        }
    }

    fun setPageListener(viewPagerId: Int) {
        this.viewPagerId = viewPagerId
        attachPager()
    }

    /** Redraws when the pager's page count changed since the last draw. */
    fun refreshDotIfItemCountChanged() {
        val count = viewPager?.adapter?.itemCount ?: 0
        if (count != itemCount) {
            itemCount = count
            invalidate()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachPager()
    }

    override fun onDetachedFromWindow() {
        viewPager?.unregisterOnPageChangeCallback(callback)
        viewPager = null
        super.onDetachedFromWindow()
    }

    private fun attachPager() {
        // With no parent yet, or no matching pager under it, this returns and a later call
        // retries.
        val pager = (parent as? View)?.findViewById<ViewPager2>(viewPagerId) ?: return
        // Binding the same pager again would register the callback twice.
        if (pager === viewPager) return
        viewPager?.unregisterOnPageChangeCallback(callback)
        viewPager = pager
        pager.registerOnPageChangeCallback(callback)
        current = pager.currentItem
        itemCount = pager.adapter?.itemCount ?: 0
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (itemCount <= 1) return
        // A 40px-tall view gets radius 10 and centres 30 apart; with 3 pages in a 200px width the
        // row starts at (200 - 60) / 2 = 70, giving centres at 70, 100 and 130.
        val radius = height / 4f
        val gap = radius * 3
        val start = (width - gap * (itemCount - 1)) / 2f
        for (i in 0 until itemCount) {
            paint.color = dotColor
            paint.alpha = if (i == current) 255 else 90
            canvas.drawCircle(start + i * gap, height / 2f, radius, paint)
        }
    }
}

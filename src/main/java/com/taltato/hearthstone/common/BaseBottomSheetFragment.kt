/*
 * Provides a bottom sheet base that can finish its host activity once the sheet goes away and that
 * links the window dim to the sheet's drag. onViewCreated runs setup in order: bottom padding for
 * the navigation bar, a transparent navigation bar, then the key, dismiss and slide listeners. The
 * finishOnDismiss flag is shared state: dismiss calls, the back key and the dismiss listener set
 * it from canFinishOnDismiss, and the dismiss listener and onDestroy read it to decide whether to
 * finish the activity.
 */
package com.taltato.hearthstone.common

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View

import androidx.core.view.WindowInsetsCompat

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class BaseBottomSheetFragment : BottomSheetDialogFragment() {

    private val dimAmount = 0.6f

    /**
     * Subclasses return false to keep the host activity alive after the sheet closes; every
     * assignment of finishOnDismiss asks this.
     */
    open fun canFinishOnDismiss() = true

    fun getDimAmount() = dimAmount

    open fun onDismissRequested() {}

    private var finishOnDismiss = false

    override fun dismiss() {
        finishOnDismiss = canFinishOnDismiss()
        super.dismiss()
    }

    override fun dismissAllowingStateLoss() {
        finishOnDismiss = canFinishOnDismiss()
        super.dismissAllowingStateLoss()
    }

    private fun configureDialog(view: View) {
        dialog?.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finishOnDismiss = canFinishOnDismiss()
                onDismissRequested()
                false
            } else {
                false
            }
        }
        dialog?.setOnDismissListener {
            // This listener stands in for the fragment's own, which removes the fragment.
            onDismiss(it)
            finishOnDismiss = canFinishOnDismiss()
            if (finishOnDismiss) activity?.finish()
        }

        val parent = view.parent as View
        val behavior = BottomSheetBehavior.from(parent)
        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                val layoutParams = dialog?.window?.attributes
                // The dim follows the sheet offset: at 0 it is 0.6, at -0.5 it is 0.3, and at -1,
                // fully hidden, it is 0.
                layoutParams?.dimAmount = getDimAmount() + slideOffset * getDimAmount()
                dialog?.window?.attributes = layoutParams
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                AppLogger.debugTagged("BaseBottomSheetFragment", "onStateChanged: $newState")
            }
        })
        val layoutParams = dialog?.window?.attributes
        layoutParams?.dimAmount = dimAmount
    }

    override fun onDestroy() {
        super.onDestroy()
        if (finishOnDismiss) activity?.finish()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyBottomInset(view)
        setupNavigationBar()
        configureDialog(view)
    }

    private fun isGestureNavigation(): Boolean {
        val mode = Settings.Secure.getInt(
            activity?.contentResolver,
            "navigation_mode",
            0
        )
        // A missing setting reads as 0, so it counts as not gesture navigation.
        return mode == 2
    }

    private fun applyBottomInset(rootView: View) {
        if (!isGestureNavigation()) {
            // The padding is captured once, so repeated inset passes don't add up: with 16 px
            // initial padding and a 48 px bar, each pass sets 64, not 112, then 160.
            val initialPadding = rootView.paddingBottom
            rootView.setOnApplyWindowInsetsListener { v, insets ->
                val bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                v.setPadding(
                    v.paddingStart,
                    v.paddingTop,
                    v.paddingEnd,
                    initialPadding + bottomInset
                )
                insets
            }
        }
    }

    private fun setupNavigationBar() {
        dialog?.window?.setNavigationBarColor(Color.TRANSPARENT)
        dialog?.window?.setNavigationBarContrastEnforced(false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        (dialog as? BottomSheetDialog)?.dismissWithAnimation = true
        return dialog
    }
}

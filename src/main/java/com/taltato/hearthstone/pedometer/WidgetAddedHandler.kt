package com.taltato.hearthstone.pedometer

import android.content.Context
import android.os.Bundle
import app.pedometer.share.ShareStateHelper

/**
 * Stores the share flag of an added pedometer widget and hands a confirmed add
 * with a share id over to the provider.
 */
internal class WidgetAddedHandler(
    private val bundle: Bundle,
    private val context: Context,
    private val widgetId: Int,
    private val provider: PedometerProvider
) {

    suspend operator fun invoke() {
        val isAdd = bundle.getBoolean("action_add_widget")
        val shareId: String? = bundle.getString("key_share_id")
        // The flag is stored before the add check, so a false value is recorded as well.
        ShareStateHelper.updateShareFlag(context, widgetId, isAdd)
        if (!isAdd) return
        // A confirmed add without a share id stops once the flag is stored.
        shareId?.let { provider.processShareResult(provider.requireContext(), widgetId, it) }
    }
}

package taltelin

import app.player.PendingIntentInfo

/**
 * One ChatGPT mode as shown on a card or in the settings list: its type ordinal, icon, label and
 * click intent.
 */
data class WidgetChoice(
    val type: Int,
    val imageRes: Int,
    val textRes: Int,
    val intent: PendingIntentInfo
)

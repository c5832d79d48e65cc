package aiwidget

import androidx.annotation.Keep

/**
 * The "aiWidgetMeta" object of a card's meta info; no caller reads its fields.
 */
@Keep
class AiWidgetMeta

package dalnomex

import android.content.Context
import android.content.res.Configuration

object ThemeModeHelper {
    /**
     * 1 for the light theme, 2 for the dark theme, 0 without a context.
     */
    fun themeMode(context: Context?): Int {
        val uiMode = context?.resources?.configuration?.uiMode ?: return 0
        return if ((uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) 2 else 1
    }
}

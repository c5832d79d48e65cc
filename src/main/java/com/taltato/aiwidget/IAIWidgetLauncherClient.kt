/*
 * Declares a callback a launcher implements to supply each widget's option Bundle, which may be
 * null.
 */
package com.taltato.aiwidget

import android.os.Bundle

interface IAIWidgetLauncherClient {

    fun getLauncherOptions(widgetId : Int): Bundle?

}

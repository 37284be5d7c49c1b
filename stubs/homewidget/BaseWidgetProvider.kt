// Stand-in for the home-widget plugin's Android base provider (no registry here serves it).
package homewidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.SharedPreferences

/**
 * Hands the "HomeWidgetPreferences" store that the Flutter side writes to each update.
 */
abstract class BaseWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        onUpdate(context, appWidgetManager, appWidgetIds,
            context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE))
    }

    abstract fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray,
                          widgetData: SharedPreferences)
}

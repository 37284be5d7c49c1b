package app.ixnenix.android

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the launcher and the Flutter side do before a widget runs. */
object WidgetTestSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()

    val homeWidgetPreferences: SharedPreferences
        get() = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

    val defaultPreferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(context)

    fun placeWidget(id: Int, provider: Class<*>, layout: Int) {
        shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(id, AppWidgetProviderInfo().apply {
            this.provider = ComponentName(context, provider)
            initialLayout = layout
        })
    }
}

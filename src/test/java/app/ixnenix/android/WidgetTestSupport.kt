package app.ixnenix.android

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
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

    /**
     * APPWIDGET_UPDATE as the host sends it: to the named provider alone, on a new instance.
     * (Robolectric would hand an explicit broadcast to every receiver whose filter matches.)
     */
    fun update(provider: Class<out BroadcastReceiver>, vararg ids: Int) {
        provider.getDeclaredConstructor().newInstance().onReceive(context,
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(context, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        shadowOf(Looper.getMainLooper()).idle()
    }
}

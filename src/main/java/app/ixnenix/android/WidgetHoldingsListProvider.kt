/*
 * Builds each home-screen holdings widget as a list backed by WidgetHoldingsListService, choosing
 * a dark or light layout from the current night mode and setting a pending intent template for
 * MainActivity on the list items. onUpdate and onEnabled arm a repeating alarm that broadcasts
 * refreshWidgetAction back to this provider every 120 seconds. onReceive answers that broadcast by
 * marking every widget's list data as changed, so each list reloads its rows. onDisabled cancels
 * the alarm. onRestored carries per-widget watchlist choices from old to new widget ids.
 */
package app.ixnenix.android

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import java.util.Calendar
import homewidget.ActivityPendingIntents
import homewidget.BaseWidgetProvider

class WidgetHoldingsListProvider: BaseWidgetProvider() {

    /**
     * onReceive compares incoming actions against these strings; only refreshWidgetAction and
     * appWidgetUpdateAction do work, and the other two are just logged.
     */
    private val extraClickedFileKey = "EXTRA_CLICKED_FILE"
    private val appWidgetUpdateAction = "android.appwidget.action.APPWIDGET_UPDATE"
    private val listItemClickedAction = "LIST_ITEM_CLICKED_ACTION"
    private val refreshWidgetAction = "REFRESH_WIDGET_ACTION"
    private val refreshWidgetFinishedAction = "REFRESH_WIDGET_FINISHED"
    private val logTag = "WidgetHoldingsListProvider"

    /**
     * Every call builds an equal intent with request code 0, so the system hands back the same
     * PendingIntent, which lets cancel() find the alarm set by setRepeating.
     */
    private fun createRefreshIntent(context: Context?) : PendingIntent {
        val intent = Intent(context, WidgetHoldingsListProvider::class.java)
        intent.action = refreshWidgetAction

        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * The mask keeps only the night bits, and an undefined night mode falls through to the light
     * theme.
     */
    private fun isDarkMode(context: Context): Boolean {
        val currentNightMode = context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK
        return when (currentNightMode) {
            Configuration.UI_MODE_NIGHT_NO -> false  // Night mode is not active, we're using the light theme
            Configuration.UI_MODE_NIGHT_YES -> true   // Night mode is active, we're using dark theme
            else -> false
        }
    }

    /**
     * The existing alarm is cancelled first, so only one repeating alarm stays live even though
     * onUpdate calls this on every update.
     */
    private fun scheduleRefreshAlarm(context: Context) {
        val calendar = Calendar.getInstance()
        Log.d(logTag, "Restart Alarm")

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(createRefreshIntent(context))

        calendar.timeInMillis = System.currentTimeMillis()
        // The first alarm fires 120 s from now and then every 120000 ms (2 min); RTC alarms do not
        // wake a sleeping device.
        calendar.add(Calendar.SECOND, 120)

        alarmManager.setRepeating(AlarmManager.RTC, calendar.timeInMillis, 120000, createRefreshIntent(context))
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences) {

        val darkMode = isDarkMode(context)

        appWidgetIds.forEach { widgetId ->

            val intent = Intent(context, WidgetHoldingsListService::class.java)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            // The extras are encoded into the data URI because intent comparison ignores extras,
            // so each widget id gets its own list adapter instead of sharing one.
            intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))

            // The theme is read once per onUpdate, so all widgets in this pass get the same
            // layout.
            val view = RemoteViews(
                    context.packageName,
                    if(darkMode) R.layout.widget_holdings_list_layout_dark else R.layout.widget_holdings_list_layout_light
            ).apply {
                setRemoteAdapter(R.id.widget_holdings_list, intent)
                setPendingIntentTemplate(R.id.widget_holdings_list,ActivityPendingIntents.getActivity(context, MainActivity::class.java))
                // The system shows empty_view while the adapter has no rows.
                setEmptyView(R.id.widget_holdings_list, R.id.empty_view)
            }
            appWidgetManager.updateAppWidget(widgetId, view)
        }

        // Called after the loop, which restarts the 120 s countdown whenever any update runs.
        scheduleRefreshAlarm(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(logTag, "Widget Provider disabled. Turning off timer")

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(createRefreshIntent(context))
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(logTag, "Widget Provider enabled.  Starting timer to update widget every second")
        scheduleRefreshAlarm(context)
    }

    override fun onReceive(context: Context?, intent: Intent) {
        super.onReceive(context, intent)

        when(intent.action) {
            listItemClickedAction -> {
                Log.d(logTag, "LIST_ITEM_CLICKED_ACTION")
            }
            refreshWidgetAction -> {
                Log.d(logTag, "REFRESH_WIDGET_ACTION")
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // Refreshes every placed instance of this provider, not just one widget id.
                val appWidgetIds = appWidgetManager.getAppWidgetIds(
                    ComponentName(
                        context!!, WidgetHoldingsListProvider::class.java
                    )
                )

                // This makes the list service's view factory reload its data for each id; the
                // layouts themselves are not rebuilt.
                AppWidgetManager.getInstance(context)
                    .notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_holdings_list)
                return
            }
            refreshWidgetFinishedAction -> {
                Log.d(logTag, "REFRESH_WIDGET_FINISHED")
            }
            appWidgetUpdateAction -> {
                Log.d(logTag, "ACTION_WIDGET_UPDATE")
                // Widget ids and HomeWidgetPreferences are gathered here because the broadcast
                // does not supply the widgetData that onUpdate expects.
                val prefs = context!!.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
                    ComponentName(context, WidgetHoldingsListProvider::class.java)
                )
                val appWidgetManager = AppWidgetManager.getInstance(context)
                onUpdate(context, appWidgetManager, ids, prefs)
            }
        }
    }

    override fun onRestored(context: Context?, oldWidgetIds: IntArray?, newWidgetIds: IntArray?) {
        super.onRestored(context, oldWidgetIds, newWidgetIds)
        Log.d(logTag, "RESTORED")

        // Old and new ids are matched by array index, and a missing old entry is copied as an
        // empty string.
        val fileName  = "${context!!.packageName}_preferences"
        val prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        oldWidgetIds!!.indices.forEach { index ->
            editor.putString(
                "widget_watchlist_${newWidgetIds?.get(index)}",
                prefs.getString("widget_watchlist_${oldWidgetIds[index]}", "")
            )
        }
        // All copied entries are written in one asynchronous commit.
        editor.apply()
    }
}

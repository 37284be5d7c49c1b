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
import homewidget.ActivityPendingIntents
import homewidget.BaseWidgetProvider
import java.util.Calendar

/**
 * Widget listing upcoming events. Rows come from WidgetUpcomingEventsService, and a 120-second
 * repeating alarm refreshes the list data.
 */
class WidgetUpcomingEventsProvider : BaseWidgetProvider() {
    private val extraClickedFile = "EXTRA_CLICKED_FILE"
    /**
     * Same string as AppWidgetManager.ACTION_APPWIDGET_UPDATE. onReceive checks for it after
     * super.onReceive.
     */
    private val appWidgetUpdateAction = "android.appwidget.action.APPWIDGET_UPDATE"
    private val listItemClickedAction = "LIST_ITEM_CLICKED_ACTION"
    private val refreshWidgetAction = "REFRESH_WIDGET_ACTION"
    private val refreshFinishedAction = "REFRESH_WIDGET_FINISHED"  // Used when refreshing widget finished
    private val logTag = "WidgetUpcomingEventsProvider"

    /**
     * Same component, action and request code 0 give an equal PendingIntent on every call. This
     * lets the cancel in restartAlarm and onDisabled match the alarm set earlier. FLAG_IMMUTABLE
     * is required when targeting API 31 and up.
     */
    private fun createRefreshPendingIntent(context: Context): PendingIntent {
        // Create an intent for refreshing the widget alarm
        var refreshIntent = Intent(context, WidgetUpcomingEventsProvider::class.java)
        refreshIntent.action = refreshWidgetAction

        return PendingIntent.getBroadcast(
            context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Only UI_MODE_NIGHT_YES picks the dark layout. Every other value of the night bits gives
     * light.
     */
    private fun isDarkMode(context: Context): Boolean {
        return when (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> {
                // Night mode is active, we're using dark theme.
                true
            }
            Configuration.UI_MODE_NIGHT_NO -> {
                // Night mode is not active, we're using the light theme.
                false
            }
            Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                // We don't know what mode we're in, assume light.
                false
            }
            else -> false
        }
    }

    /**
     * Cancelling first leaves exactly one alarm however often onUpdate runs. Example: at 10:00:00
     * the first alarm is due at 10:02:00, then every 120000 ms. RTC does not wake the device, and
     * setRepeating is inexact on API 19 and up.
     */
    private fun restartAlarm(context: Context) {
        Log.d(logTag, "Restart Alarm")

        // Set up the alarm manager to update the widget automatically
        val refreshTime = Calendar.getInstance()
        var alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(createRefreshPendingIntent(context))

        refreshTime.timeInMillis = System.currentTimeMillis()

        // First refresh should be 120 seconds after last refresh
        refreshTime.add(Calendar.SECOND, 120)

        // Set the repeating alarm.
        alarmManager.setRepeating(
            AlarmManager.RTC,
            refreshTime.timeInMillis,
            120000,  // 120 seconds
            createRefreshPendingIntent(context)
        )
    }

    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray,
        widgetData: SharedPreferences,
    ) {

        Log.d(logTag, "UPDATE")

        // Change light/dark as necessary
        val widgetLayoutId = if (isDarkMode(context)) {
            R.layout.widget_upcoming_events_layout_dark
        } else {
            R.layout.widget_upcoming_events_layout_light
        }
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            // Set up the intent that starts the WidgetUpcomingEventsService, which will
            // provide the views for this collection.
            val intent = Intent(context, WidgetUpcomingEventsService::class.java)
            // Add the app widget ID to the intent extras.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // Intent.filterEquals ignores extras. Encoding the intent, with its widget id, into
            // the data URI makes each widget's intent distinct, so each widget gets its own
            // factory instead of sharing one.
            intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))

            val rv = RemoteViews(context.packageName, widgetLayoutId)

            rv.setRemoteAdapter(
                R.id.widget_upcoming_events_list,
                intent
            )

            // Launch the main app when a list item is clicked on
            val appPendingIntent = ActivityPendingIntents.getActivity(context, MainActivity::class.java)
            // Collection rows cannot carry their own PendingIntents. Each row's fill-in intent is
            // merged into this template when clicked.
            rv.setPendingIntentTemplate(R.id.widget_upcoming_events_list, appPendingIntent)

            // The empty view is displayed when the collection has no items.
            // It should be in the same layout used to instantiate the RemoteViews
            // object above.
            rv.setEmptyView(R.id.widget_upcoming_events_list, R.id.empty_view)

            // Tell the AppWidgetManager to perform an update on the current
            // widget.
            appWidgetManager.updateAppWidget(appWidgetId, rv)
        }

        // Get started with setting up this repeating alarm
        restartAlarm(context)
    }

    /**
     * Runs when the last instance is removed. It cancels the alarm through an equal PendingIntent.
     */
    override fun onDisabled(context: Context) {
        // Enter relevant functionality for when the last widget is disabled
        super.onDisabled(context)

        Log.d(logTag, "Widget Provider disabled. Turning off timer")

        // Disable the alarm when widget is disabled, to save CPU time
        val alarmManager = context
                .getSystemService(Context.ALARM_SERVICE) as AlarmManager

        alarmManager.cancel(createRefreshPendingIntent(context))
    }

    override fun onEnabled(context: Context) {
        // Enter relevant functionality for when the first widget is created
        super.onEnabled(context)

        Log.d(logTag, "Widget Provider enabled.  Starting timer to update widget every second")

        // When enabled, start up the timer so that the widget updates periodically
        restartAlarm(context)
    }

    /**
     * super.onReceive runs before the action checks, so the base class sees every broadcast first.
     */
    override fun onReceive(context: Context?, intent: Intent) {

        Log.d(logTag, "ON_RECEIVE")

        super.onReceive(context, intent)
        val action = intent.action

        if (action == listItemClickedAction) {
            Log.d(logTag, "LIST_ITEM_CLICKED_ACTION")

            val clickedFile = intent.getStringExtra(extraClickedFile)

        } else if (action == refreshWidgetAction) {
            Log.d(logTag, "REFRESH_WIDGET_ACTION")

            // Covers every placed instance of this provider, not only ids in the broadcast. This
            // refreshes list data through each factory without rebuilding the RemoteViews.
            val appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(
                    ComponentName(context!!, WidgetUpcomingEventsProvider::class.java)
            )

            //Broadcast to widget to refresh Listview
            AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_upcoming_events_list)

        } else if (action == refreshFinishedAction) {
            Log.d(logTag, "REFRESH_WIDGET_FINISHED")
        } else if (action == appWidgetUpdateAction) {
            Log.d(logTag, "ACTION_WIDGET_UPDATE")
            // Throws if context is null.
            val widgetData: SharedPreferences =
                context!!.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

            val appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(
                ComponentName(context, WidgetUpcomingEventsProvider::class.java)
            )

            val appWidgetManager = AppWidgetManager.getInstance(context)

            onUpdate(context, appWidgetManager, appWidgetIds, widgetData)
        }

    }

    /**
     * After a backup restore, widgets receive new ids. Each old id's watchlist setting is copied
     * to the new id at the same index, e.g. old [5, 6] and new [11, 12] copy key 5 to key 11. A
     * missing old key stores an empty string. Old keys are kept.
     */
    override fun onRestored(context: Context?, oldWidgetIds: IntArray?, newWidgetIds: IntArray?) {
        super.onRestored(context, oldWidgetIds, newWidgetIds)

        Log.d(logTag, "RESTORED")

        // packageName + "_preferences" is the file getDefaultSharedPreferences uses, where the
        // configuration activity saved the selection.
        var prefName = context!!.packageName + "_preferences"
        val prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = prefs.edit()

        for ((i, oldId) in oldWidgetIds!!.withIndex()) {
            editor.putString(
                "widget_watchlist_${newWidgetIds?.get(i)}", prefs
                    .getString("widget_watchlist_${oldId}", "")
            )
        }
        editor.apply()
    }

}

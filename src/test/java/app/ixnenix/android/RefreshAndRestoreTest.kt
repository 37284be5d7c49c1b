/*
 * Robolectric tests that drive each of five widget providers through the broadcasts a launcher
 * sends. WidgetTestSupport places the widgets and delivers each intent to a fresh provider
 * instance. The first test follows the refresh alarm: ENABLED schedules it, UPDATE keeps it
 * single, and firing it makes a list widget ask the host to reload (seen through the recording
 * shadow) or a chart widget redraw. DISABLED then cancels it. The second test checks that RESTORED
 * moves each widget's stored watchlist from its old id to its new one. The server and preferences
 * are set up before any broadcast, and each widget is placed before it is updated.
 */
package app.ixnenix.android

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.widget.RemoteViewsService
import app.ixnenix.android.WidgetTestSupport.awaitChart
import app.ixnenix.android.WidgetTestSupport.context
import app.ixnenix.android.WidgetTestSupport.defaultPreferences
import app.ixnenix.android.WidgetTestSupport.deliver
import app.ixnenix.android.WidgetTestSupport.homeWidgetPreferences
import app.ixnenix.android.WidgetTestSupport.listFactory
import app.ixnenix.android.WidgetTestSupport.placeWidget
import app.ixnenix.android.WidgetTestSupport.serve
import app.ixnenix.android.WidgetTestSupport.storePreferences
import app.ixnenix.android.WidgetTestSupport.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager

/** Records what a provider asks the host to reload; the host would then call the list's factory. */
@Implements(AppWidgetManager::class)
class RecordingAppWidgetManager : ShadowAppWidgetManager() {
    @Implementation
    protected fun notifyAppWidgetViewDataChanged(appWidgetIds: IntArray, viewId: Int) {
        // Adds one pair per id, so a call for several widgets records each of them with the same
        // view id.
        appWidgetIds.forEach { changed.add(it to viewId) }
    }

    companion object {
        /**
         * Appended to across both tests and every iteration. The tests only check membership, so
         * older entries do no harm as long as each widget id is distinct.
         */
        val changed = mutableListOf<Pair<Int, Int>>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAppWidgetManager::class])
class RefreshAndRestoreTest {
    /** A provider, its refresh interval, and its list (with its service) or its chart. */
    private class Kind(val provider: Class<out BroadcastReceiver>, val interval: Long, val layout: Int, val viewId: Int,
                       val service: Class<out RemoteViewsService>? = null)

    /**
     * Three list kinds carry a service, and two chart kinds carry none. The interval is in
     * milliseconds, for example 60_000 (one minute) for watchlists and 900_000 (fifteen minutes)
     * for dividends.
     */
    private val kinds = listOf(
        Kind(WidgetHoldingsListProvider::class.java, 120_000, R.layout.widget_holdings_list_layout_light,
            R.id.widget_holdings_list, WidgetHoldingsListService::class.java),
        Kind(WidgetWatchlistsListProvider::class.java, 60_000, R.layout.widget_watchlists_list_layout_light,
            R.id.widget_watchlists_list, WidgetWatchlistsListService::class.java),
        Kind(WidgetUpcomingEventsProvider::class.java, 120_000, R.layout.widget_upcoming_events_layout_light,
            R.id.widget_upcoming_events_list, WidgetUpcomingEventsService::class.java),
        Kind(WidgetHoldingsOverviewProvider::class.java, 120_000, R.layout.widget_holdings_overview_layout_light,
            R.id.widget_holdings_overview_chart),
        Kind(WidgetDividendsOverviewProvider::class.java, 900_000, R.layout.widget_dividends_overview_layout_light,
            R.id.widget_dividends_overview_chart),
    )

    private val alarms get() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /**
     * Keeps only the alarms whose saved intent names this provider's class, so each kind's alarms
     * are counted apart from those left by earlier kinds.
     */
    private fun alarmsOf(provider: Class<*>) =
        alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == provider.name }

    @Test
    fun eachProviderKeepsOneRefreshAlarmWhileItHasWidgetsAndItsRefreshReloads() {
        val server = serve()
        storePreferences()
        for ((index, kind) in kinds.withIndex()) {
            // Gives ids 200 to 204, one per kind, so a change recorded for an earlier kind cannot
            // satisfy a later check.
            val id = 200 + index
            placeWidget(id, kind.provider, kind.layout)
            defaultPreferences.edit().putString("widget_watchlist_$id", "w1").commit()
            deliver(kind.provider, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
            // ENABLED alone must schedule exactly one alarm, before any update has run.
            assertEquals(kind.provider.simpleName, 1, alarmsOf(kind.provider).size)
            update(kind.provider, id)
            // single() fails on zero alarms or on two, so UPDATE must not schedule a second one.
            val alarm = alarmsOf(kind.provider).single()
            assertEquals(kind.provider.simpleName, kind.interval, alarm.interval)
            // RTC counts wall-clock time and does not wake the device.
            assertEquals(AlarmManager.RTC, alarm.type)
            assertEquals("REFRESH_WIDGET_ACTION", shadowOf(alarm.operation).savedIntent.action)

            // An overview's own update fetch lands first; the refresh must then redraw it again.
            val before = if (kind.service == null) awaitChart(id, kind.viewId, null) else null
            // Sending the PendingIntent broadcasts its saved intent, and idling the main looper
            // lets the provider's onReceive run.
            alarm.operation!!.send()
            shadowOf(Looper.getMainLooper()).idle()
            if (kind.service != null) {
                // A list kind must ask the host to reload its list, recorded as the pair (id, list
                // view id).
                assertTrue(kind.provider.simpleName, (id to kind.viewId) in RecordingAppWidgetManager.changed)
                // The host hands the change to the list's factory, which tells its provider when done.
                listFactory(id, kind.viewId, kind.service).second.onDataSetChanged()
                // Uses last() because the finished broadcast must be the one sent most recently,
                // after onDataSetChanged.
                val finished = shadowOf(context as Application).broadcastIntents.last()
                assertEquals("REFRESH_WIDGET_FINISHED", finished.action)
                assertEquals(kind.provider.name, finished.component!!.className)
                // getIntExtra falls back to 0, which matches none of the ids 200 to 204, so a
                // missing extra fails this check.
                assertEquals(id, finished.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
            } else {
                // A chart kind must show a new view with a chart, distinct from the one drawn by
                // the update's own fetch.
                awaitChart(id, kind.viewId, before)
            }

            deliver(kind.provider, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
            // DISABLED must cancel this provider's alarm, leaving none.
            assertEquals(kind.provider.simpleName, 0, alarmsOf(kind.provider).size)
        }
        server.stop()
    }

    @Test
    fun restoringMovesEachWidgetsWatchlistToItsNewId() {
        for ((index, kind) in kinds.withIndex()) {
            // The list widgets read their choice from the default file, the overviews from HomeWidgetPreferences.
            val store: SharedPreferences = if (kind.service != null) defaultPreferences else homeWidgetPreferences
            // For example, kind 2 gets old ids 21 and 22 and new ids 321 and 322, so no kind's
            // keys overlap another's.
            val old = intArrayOf(10 * index + 1, 10 * index + 2)
            val new = intArrayOf(300 + 10 * index + 1, 300 + 10 * index + 2)
            // Only the new ids are placed; the old ids exist only as preference keys.
            new.forEach { placeWidget(it, kind.provider, kind.layout) }
            // Distinct values w1 and w2 make a swapped mapping fail.
            store.edit().putString("widget_watchlist_${old[0]}", "w1").putString("widget_watchlist_${old[1]}", "w2").commit()
            deliver(kind.provider, Intent(AppWidgetManager.ACTION_APPWIDGET_RESTORED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, old)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new))
            // The list order checks that old[i] moved to new[i]; whether the old keys were removed
            // is not checked.
            assertEquals(kind.provider.simpleName, listOf("w1", "w2"),
                new.map { store.getString("widget_watchlist_$it", null) })
        }
    }
}

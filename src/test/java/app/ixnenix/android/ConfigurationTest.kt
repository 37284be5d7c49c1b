/*
 * Drives each widget configuration screen as the launcher would. start writes the watchlists JSON
 * into homeWidgetPreferences, and with withId also places a holdings-list widget and puts its id
 * into the ACTION_APPWIDGET_CONFIGURE intent, then builds the activity through setup(). The tests
 * tap a row of the screen's ListView, or leave a single watchlist to be taken at once, and check
 * the stored choice under widget_watchlist_<id>, the finish with its result code and result
 * intent, and the holdings overview's REFRESH_WIDGET broadcast. The four screens keep the choice
 * in two different stores.
 */
package app.ixnenix.android

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.SharedPreferences
import android.widget.ListView
import app.ixnenix.android.WidgetTestSupport.defaultPreferences
import app.ixnenix.android.WidgetTestSupport.homeWidgetPreferences
import app.ixnenix.android.WidgetTestSupport.placeWidget
import app.ixnenix.android.WidgetTestSupport.serve
import graphql.GraphQLStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigurationTest {
    /**
     * Two watchlists, so a screen has to wait for a tap; with only one it chooses at once, as the
     * last test shows.
     */
    private val two = """[{"id":"w1","name":"Tech"},{"id":"w2","name":"Energy"}]"""
    /**
     * Every stored key here is therefore widget_watchlist_7.
     */
    private val widgetId = 7
    private lateinit var server: GraphQLStandIn

    // The overview screen's refresh fetches from the backend.
    @Before
    fun startBackend() {
        server = serve()
    }

    @After
    fun stopBackend() = server.stop()

    private fun start(screen: Class<out Activity>, watchlists: String, withId: Boolean = true): Activity {
        // Written before the activity is built, because the list already holds its rows when
        // setup() returns.
        homeWidgetPreferences.edit().putString("watchlists", watchlists).commit()
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        if (withId) {
            // Every screen gets the same holdings-list widget; without withId no widget is placed
            // and the intent carries no id.
            placeWidget(widgetId, WidgetHoldingsListProvider::class.java, R.layout.widget_holdings_list_layout_light)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        }
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    private fun tap(activity: Activity, position: Int) {
        val list = activity.findViewById<ListView>(R.id.widget_watchlist_select_list)
        // A view from the adapter and id 0 are enough for performItemClick to run the list's
        // OnItemClickListener, as a real tap would.
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
    }

    /**
     * Returns the finished activity so that a caller can go on to inspect what it broadcast.
     */
    private fun assertTapStores(screen: Class<out Activity>, store: SharedPreferences): Activity {
        val activity = start(screen, two)
        val list = activity.findViewById<ListView>(R.id.widget_watchlist_select_list)
        assertEquals(2, list.adapter.count)
        assertFalse(activity.isFinishing)
        tap(activity, 1)
        // Position 1 of two is the second entry, so its id "w2" must be stored.
        assertEquals("w2", store.getString("widget_watchlist_$widgetId", null))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The launcher takes the widget only when the result intent carries the same widget id
        // back.
        assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        return activity
    }

    @Test
    fun holdingsListScreenStoresTheTappedWatchlist() {
        // The holdings list, watchlists list and upcoming events screens store in
        // defaultPreferences; only the holdings overview uses homeWidgetPreferences.
        assertTapStores(WidgetHoldingsListConfiguration::class.java, defaultPreferences)
    }

    @Test
    fun watchlistsListScreenStoresTheTappedWatchlist() {
        assertTapStores(WidgetWatchlistsListConfiguration::class.java, defaultPreferences)
    }

    @Test
    fun upcomingEventsScreenStoresTheTappedWatchlist() {
        assertTapStores(WidgetUpcomingEventsConfiguration::class.java, defaultPreferences)
    }

    @Test
    fun holdingsOverviewScreenStoresTheTappedWatchlistAndAsksForARefresh() {
        val activity = assertTapStores(WidgetHoldingsOverviewConfiguration::class.java, homeWidgetPreferences)
        // single fails unless exactly one REFRESH_WIDGET broadcast was sent.
        val refresh = shadowOf(activity.application).broadcastIntents.single { it.action == "REFRESH_WIDGET" }
        assertEquals(WidgetHoldingsOverviewProvider::class.java.name, refresh.component!!.className)
        assertEquals(widgetId, refresh.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
    }

    @Test
    fun aSingleWatchlistIsTakenAtOnceAndNoWidgetIdClosesCancelled() {
        val screens = mapOf(
            WidgetHoldingsListConfiguration::class.java to defaultPreferences,
            WidgetWatchlistsListConfiguration::class.java to defaultPreferences,
            WidgetUpcomingEventsConfiguration::class.java to defaultPreferences,
            WidgetHoldingsOverviewConfiguration::class.java to homeWidgetPreferences,
        )
        for ((screen, store) in screens) {
            // With one watchlist the screen stores "only" and finishes during setup, with no tap
            // at all.
            val single = start(screen, """[{"id":"only","name":"Main"}]""")
            assertTrue(screen.simpleName, single.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(single).resultCode)
            assertEquals("only", store.getString("widget_watchlist_$widgetId", null))

            // The store is cleared so that the checks without a widget id start from nothing.
            store.edit().clear().commit()
            val noId = start(screen, two, withId = false)
            // The tap still runs, yet the screen must close with RESULT_CANCELED and store nothing
            // under INVALID_APPWIDGET_ID.
            tap(noId, 0)
            assertTrue(screen.simpleName, noId.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).resultCode)
            assertNull(store.getString("widget_watchlist_${AppWidgetManager.INVALID_APPWIDGET_ID}", null))
        }
    }
}

/*
 * Checks the holdings, watchlist quotes and upcoming events list widgets. place puts a widget
 * under a fresh id, stores its watchlist in defaultPreferences, sends an update and gets the
 * list's RemoteViewsService factory. The tests then apply the factory's rows into the widget's
 * ListView to compare their texts, colours, layouts and tap intents. Kind bundles what differs
 * between the three widgets, so a single loop can cover all of them. The rows also follow values
 * in homeWidgetPreferences: the colour scheme, the event switches and userId, as well as night
 * mode. Every test first starts the server and stores the sample preferences.
 */
package app.ixnenix.android

import android.content.BroadcastReceiver
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import android.widget.TextView
import app.ixnenix.android.WidgetTestSupport.context
import app.ixnenix.android.WidgetTestSupport.defaultPreferences
import app.ixnenix.android.WidgetTestSupport.homeWidgetPreferences
import app.ixnenix.android.WidgetTestSupport.listFactory
import app.ixnenix.android.WidgetTestSupport.placeWidget
import app.ixnenix.android.WidgetTestSupport.rows
import app.ixnenix.android.WidgetTestSupport.serve
import app.ixnenix.android.WidgetTestSupport.storePreferences
import app.ixnenix.android.WidgetTestSupport.tapRow
import app.ixnenix.android.WidgetTestSupport.texts
import app.ixnenix.android.WidgetTestSupport.update
import app.ixnenix.android.WidgetTestSupport.widgetView
import graphql.GraphQLStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ListWidgetsTest {
    /**
     * darkRow is the row layout that every row, and the loading row as well, has to use in night
     * mode.
     */
    private class Kind(val provider: Class<out BroadcastReceiver>, val service: Class<out RemoteViewsService>,
                       val listId: Int, val light: Int, val dark: Int, val darkRow: Int)

    private val holdings = Kind(WidgetHoldingsListProvider::class.java, WidgetHoldingsListService::class.java,
        R.id.widget_holdings_list, R.layout.widget_holdings_list_layout_light,
        R.layout.widget_holdings_list_layout_dark, R.layout.widget_holdings_list_item_dark)
    private val watchlists = Kind(WidgetWatchlistsListProvider::class.java, WidgetWatchlistsListService::class.java,
        R.id.widget_watchlists_list, R.layout.widget_watchlists_list_layout_light,
        R.layout.widget_watchlists_list_layout_dark, R.layout.widget_watchlists_list_item_dark)
    private val events = Kind(WidgetUpcomingEventsProvider::class.java, WidgetUpcomingEventsService::class.java,
        R.id.widget_upcoming_events_list, R.layout.widget_upcoming_events_layout_light,
        R.layout.widget_upcoming_events_layout_dark, R.layout.widget_upcoming_events_item_dark)

    private lateinit var server: GraphQLStandIn

    @Before
    fun startBackend() {
        server = serve()
        storePreferences()
    }

    @After
    fun stopBackend() = server.stop()

    /** Places the widget with its stored watchlist, updates it, and gets its list's factory. */
    private fun place(kind: Kind, id: Int, watchlist: String): Pair<ListView, RemoteViewsService.RemoteViewsFactory> {
        // Placed with the light layout; the night test checks that the update swaps in the dark
        // one.
        placeWidget(id, kind.provider, kind.light)
        // The list widgets read their watchlist from defaultPreferences, unlike the overviews,
        // which use homeWidgetPreferences.
        defaultPreferences.edit().putString("widget_watchlist_$id", watchlist).commit()
        update(kind.provider, id)
        return listFactory(id, kind.listId, kind.service)
    }

    /**
     * Each row becomes the list of its texts in view order, so whole tables can be compared at
     * once.
     */
    private fun shown(list: ListView, rows: List<RemoteViews>) = rows.map { texts(it.apply(context, list)) }

    @Test
    fun holdingsListShowsTheWatchlistsHoldings() {
        // Watchlist w2 holds KO and XOM, in that order.
        val (list, factory) = place(holdings, 11, "w2")
        val rows = rows(factory)
        assertEquals(listOf(
            listOf("KO", "Coca-Cola Co.", "$3,098.50", "-$6.50", "-0.21%"),
            listOf("XOM", "Exxon Mobil Corp.", "$1,753.35", "-$25.65", "-1.44%"),
        ), shown(list, rows))
        // A row's tap opens the company of that row, so position 1 carries XOM's symbol.
        assertEquals("widgetapp://openCompany?symbol=XOM", tapRow(list, rows, 1).dataString)
    }

    @Test
    fun watchlistsListShowsTheWatchlistsQuotes() {
        val (list, factory) = place(watchlists, 12, "w2")
        val rows = rows(factory)
        assertEquals(listOf(
            listOf("KO", "Coca-Cola Co.", "$61.97", "-0.21%"),
            listOf("XOM", "Exxon Mobil Corp.", "$116.89", "-1.44%"),
        ), shown(list, rows))
        assertEquals("exampleapp://openCompany?symbol=KO", tapRow(list, rows, 0).dataString)
    }

    @Test
    fun upcomingEventsShowsTheWatchlistsEventsByDate() {
        val (list, factory) = place(events, 13, "w2")
        val rows = rows(factory)
        assertEquals(listOf(
            listOf("KO", "Coca-Cola Co.", "2026-12-15", "$0.485"),
            listOf("XOM", "Exxon Mobil Corp.", "2026-12-22", "$0.99"),
        ), shown(list, rows))
        // Only the value column of the XOM event row is checked for its colour.
        val value = rows[1].apply(context, list).findViewById<TextView>(R.id.widget_item_value)
        assertEquals(Color.parseColor("#FFAB40"), value.currentTextColor)
        assertEquals("widgetapp://openCompany?symbol=XOM", tapRow(list, rows, 1).dataString)
    }

    @Test
    fun changeColoursFollowTheStockColourScheme() {
        val green = Color.parseColor("#21cf99")
        val red = Color.parseColor("#f45531")
        val blue = Color.parseColor("#448AFF")
        // Each scheme maps to (colour for a rise, colour for a fall).
        val schemes = mapOf("Default" to (green to red), "RedUpGreenDown" to (red to green), "RedUpBlueDown" to (red to blue))
        // w1 holds AAPL, which rose, and MSFT, which fell.
        val (holdingsList, holdingsFactory) = place(holdings, 21, "w1")
        val (quotesList, quotesFactory) = place(watchlists, 22, "w1")
        // The rows are loaded once before the loop, so each scheme only redraws them through
        // getViewAt; this shows that the colour is picked when a row is drawn, not when it is
        // loaded.
        holdingsFactory.onDataSetChanged()
        quotesFactory.onDataSetChanged()
        for ((scheme, colours) in schemes) {
            homeWidgetPreferences.edit().putString("stockColorScheme", scheme).commit()
            // Position 0 is AAPL and takes the rise colour; position 1 is MSFT and takes the fall
            // colour.
            for ((position, colour) in listOf(0 to colours.first, 1 to colours.second)) {
                val holdingRow = holdingsFactory.getViewAt(position).apply(context, holdingsList)
                assertEquals(scheme, colour, holdingRow.findViewById<TextView>(R.id.widget_item_change_percent).currentTextColor)
                assertEquals(scheme, colour, holdingRow.findViewById<TextView>(R.id.widget_item_price_change).currentTextColor)
                val quoteRow = quotesFactory.getViewAt(position).apply(context, quotesList)
                assertEquals(scheme, colour, quoteRow.findViewById<TextView>(R.id.widget_item_change_percent).currentTextColor)
            }
        }
    }

    @Test
    fun nightModeTakesTheDarkLayouts() {
        // "+night" adds the night qualifier to the configuration for the rest of this test.
        RuntimeEnvironment.setQualifiers("+night")
        for ((id, kind) in listOf(31 to holdings, 32 to watchlists, 33 to events)) {
            val (list, factory) = place(kind, id, "w1")
            // The widget's root view must carry the dark background colour #121212.
            val background = widgetView(id)!!.background as ColorDrawable
            assertEquals(Color.parseColor("#121212"), background.color)
            factory.onDataSetChanged()
            // Row 0 must use this kind's dark row layout.
            assertEquals(kind.darkRow, factory.getViewAt(0).layoutId)
            // The host inflates the loading row while the rows load.
            val loading = factory.loadingView
            loading.apply(context, list)
            assertEquals(kind.darkRow, loading.layoutId)
        }
    }

    @Test
    fun theEventSwitchesAreSentAndHonoured() {
        // With earnings and ex-dividend dates both turned off, w1 has a single event row left.
        homeWidgetPreferences.edit().putBoolean("withEarnings", false).putBoolean("withDividendEx", false).commit()
        val (list, factory) = place(events, 41, "w1")
        assertEquals(listOf(listOf("AAPL", "Apple Inc.", "2027-02-12", "$0.26")), shown(list, rows(factory)))
    }

    @Test
    fun aFailedLoadKeepsTheRowsShownBefore() {
        for ((id, kind) in listOf(51 to holdings, 52 to watchlists, 53 to events)) {
            val (list, factory) = place(kind, id, "w2")
            val before = shown(list, rows(factory))
            // userId "nobody" makes the next load fail, and the rows have to stay those shown
            // before.
            homeWidgetPreferences.edit().putString("userId", "nobody").commit()
            assertEquals(before, shown(list, rows(factory)))
            // The earlier load must hold both rows, so the equality above cannot pass on two empty
            // lists.
            assertEquals(2, before.size)
            // Set back so that the next kind loads normally.
            homeWidgetPreferences.edit().putString("userId", "u1").commit()
        }
    }

    @Test
    fun aPositionPastTheEndDrawsABlankRow() {
        for ((id, kind) in listOf(61 to holdings, 62 to watchlists, 63 to events)) {
            val (list, factory) = place(kind, id, "w2")
            factory.onDataSetChanged()
            // getViewAt(count) asks for one row past the end; each text of the drawn row must be
            // empty, however many texts the row layout has.
            val blank = texts(factory.getViewAt(factory.count).apply(context, list))
            assertEquals(kind.provider.simpleName, List(blank.size) { "" }, blank)
        }
    }
}

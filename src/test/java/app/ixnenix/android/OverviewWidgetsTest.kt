/*
 * Checks the holdings and dividends overview widgets, whose figures and chart arrive from a fetch
 * that follows the update. show places a widget, stores its watchlist in homeWidgetPreferences
 * when one is given, sends the update and takes the fetched view from awaitChart. serveChanged
 * restarts the server on an edited temporary copy of the sample data, which covers the edge cases:
 * no steps in a day, prices of zero, half a day of points and an empty intraday series. Other
 * tests read the texts, chart sizes, icons and colours, and the activity intent that a tap starts.
 * A failed fetch is checked as well: it must leave the drawn view in place and throw nothing on
 * OkHttp's threads.
 */
package app.ixnenix.android

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ixnenix.android.WidgetTestSupport.awaitAnswers
import app.ixnenix.android.WidgetTestSupport.awaitChart
import app.ixnenix.android.WidgetTestSupport.context
import app.ixnenix.android.WidgetTestSupport.homeWidgetPreferences
import app.ixnenix.android.WidgetTestSupport.placeWidget
import app.ixnenix.android.WidgetTestSupport.serve
import app.ixnenix.android.WidgetTestSupport.storePreferences
import app.ixnenix.android.WidgetTestSupport.update
import app.ixnenix.android.WidgetTestSupport.widgetView
import com.sun.net.httpserver.HttpServer
import graphql.GraphQLStandIn
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OverviewWidgetsTest {
    private val holdings = WidgetHoldingsOverviewProvider::class.java
    private val dividends = WidgetDividendsOverviewProvider::class.java
    private lateinit var server: GraphQLStandIn

    @Before
    fun startBackend() {
        server = serve()
        storePreferences()
    }

    @After
    fun stopBackend() = server.stop()

    /** Serves the sample data as [change] leaves it. */
    private fun serveChanged(change: (JSONObject) -> Unit) {
        // The running server is stopped first; the new one replaces it in server, so @After stops
        // that one.
        server.stop()
        val data = JSONObject(File("stubs/graphql/sample-data.json").readText()).also(change)
        // The edited data goes to a temporary file, which is deleted when the JVM exits.
        val file = File.createTempFile("data", ".json").apply { deleteOnExit(); writeText(data.toString()) }
        server = serve(file)
    }

    /**
     * Any provider other than the holdings overview maps to the dividends chart.
     */
    private fun chartOf(provider: Class<*>) =
        if (provider == holdings) R.id.widget_holdings_overview_chart else R.id.widget_dividends_overview_chart

    /** Places the widget with its stored watchlist, updates it and waits for the fetched figures. */
    private fun show(provider: Class<out BroadcastReceiver>, id: Int, watchlist: String? = null): View {
        // Both kinds are placed with the holdings overview light layout.
        placeWidget(id, provider, R.layout.widget_holdings_overview_layout_light)
        if (watchlist != null) homeWidgetPreferences.edit().putString("widget_watchlist_$id", watchlist).commit()
        update(provider, id)
        // null because no earlier view is there to wait past.
        return awaitChart(id, chartOf(provider), null)
    }

    /** The activity intent that a tap on the widget starts. */
    private fun tap(view: View, containerId: Int): Intent {
        view.findViewById<View>(containerId).performClick()
        // The container's click starts an activity through the shadow application;
        // nextStartedActivity takes it off the queue.
        return shadowOf(context as Application).nextStartedActivity
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun chartSize(view: View, id: Int): Pair<Int, Int> =
        (view.findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap.let { it.width to it.height }

    @Test
    fun holdingsOverviewShowsTheWatchlistsTotalAndChange() {
        val view = show(holdings, 71, "w1")
        // The total 7,060.75 is split into a whole part, a decimal part and the symbol, each in
        // its own view.
        assertEquals(listOf("7,060", ".75", "$", "$81.75", "1.17%"), listOf(R.id.widget_holdings_total,
            R.id.widget_holdings_total_decimal, R.id.widget_holdings_total_currency_symbol,
            R.id.widget_holdings_change_price, R.id.widget_holdings_change_percent).map { text(view, it) })
        // The chart is drawn as a 360 by 200 px bitmap.
        assertEquals(360 to 200, chartSize(view, R.id.widget_holdings_overview_chart))
        assertEquals("portfolioapp://openHoldings", tap(view, R.id.widget_holdings_overview_container).dataString)
    }

    @Test
    fun dividendsOverviewShowsTheYearAfterTax() {
        val view = show(dividends, 72)
        // The monthly and daily figures match 155.55 / 12 = 12.9625 and 155.55 / 365 ≈ 0.426,
        // rounded to cents.
        assertEquals(listOf("155", ".55", "$", "$12.96", "$0.43", "1.31%"), listOf(R.id.widget_dividends_total,
            R.id.widget_dividends_total_decimal, R.id.widget_dividends_total_currency_symbol,
            R.id.widget_dividends_total_monthly, R.id.widget_dividends_total_daily,
            R.id.widget_dividends_yield).map { text(view, it) })
        assertEquals(360 to 200, chartSize(view, R.id.widget_dividends_overview_chart))
        assertEquals("exampleapp://openDividends", tap(view, R.id.widget_dividends_overview_container).dataString)
    }

    @Test
    fun holdingsOverviewShowsOneIconPerRowAndTheColourOfItsScheme() {
        val green = Color.parseColor("#21cf99")
        val red = Color.parseColor("#f45531")
        val blue = Color.parseColor("#448AFF")
        // w1 rose today and w2 fell: scheme to (watchlist, icon, colour).
        val cases = mapOf(
            "Default" to listOf(Triple("w1", "up_green", green), Triple("w2", "down_red", red)),
            "RedUpGreenDown" to listOf(Triple("w1", "up_red", red), Triple("w2", "down_green", green)),
            "RedUpBlueDown" to listOf(Triple("w1", "up_red", red), Triple("w2", "down_blue", blue)),
        )
        val icons = listOf("up_green", "up_red", "down_red", "down_green", "down_blue")
        // Each case gets a new id from 81 to 86, so no widget reuses another one's stored
        // watchlist or view.
        var id = 80
        for ((scheme, expected) in cases) {
            homeWidgetPreferences.edit().putString("stockColorScheme", scheme).commit()
            for ((watchlist, icon, colour) in expected) {
                val view = show(holdings, ++id, watchlist)
                // Each row has one icon view per name in icons, found by prefix plus name, and
                // exactly the expected one may be visible.
                for (row in listOf("widget_holdings_title_icon_", "widget_holdings_change_price_icon_")) {
                    val visible = icons.filter {
                        val iconId = context.resources.getIdentifier(row + it, "id", context.packageName)
                        view.findViewById<View>(iconId).visibility == View.VISIBLE
                    }
                    assertEquals("$scheme $watchlist", listOf(icon), visible)
                }
                for (textId in listOf(R.id.widget_holdings_change_price, R.id.widget_holdings_change_percent,
                        R.id.widget_holdings_overview_title)) {
                    assertEquals("$scheme $watchlist", colour, view.findViewById<TextView>(textId).currentTextColor)
                }
            }
        }
        // id is now the last case, RedUpBlueDown with w2; its change prints without a minus sign,
        // since the icons and the colour carry the direction.
        assertEquals("-0.66%", text(widgetView(id)!!, R.id.widget_holdings_change_percent))
        assertEquals("$32.15", text(widgetView(id)!!, R.id.widget_holdings_change_price))
    }

    @Test
    fun holdingsOverviewKeepsTheBareLayoutWhenADayHasNoSteps() {
        // A day with zero points.
        serveChanged { it.put("pointsPerDay", 0) }
        placeWidget(90, holdings, R.layout.widget_holdings_overview_layout_light)
        update(holdings, 90)
        // The view drawn by the update, before any answer has come.
        val beforeFetch = widgetView(90)
        // Waits until the server has answered one request.
        awaitAnswers(server, 1)
        val view = widgetView(90)!!
        // The fetch still redraws the widget, yet its total stays empty and no chart is set.
        assertNotSame(beforeFetch, view)
        assertEquals("", text(view, R.id.widget_holdings_total))
        assertNull(view.findViewById<ImageView>(R.id.widget_holdings_overview_chart).drawable)
    }

    @Test
    fun dividendsOverviewTitlesFollowTheLanguage() {
        val titles = mapOf("ko" to listOf("배당수익률", "월간", "일일"), "ja" to listOf("収益", "月次", "日次"),
            "de" to listOf("Rendite", "Monatlich", "Täglich"), "en" to listOf("Yield", "Monthly", "Daily"))
        var id = 100
        for ((language, expected) in titles) {
            // The "language" preference picks the dividends overview's three titles.
            homeWidgetPreferences.edit().putString("language", language).commit()
            val view = show(dividends, ++id)
            assertEquals(expected, listOf(R.id.widget_dividends_yield_title, R.id.widget_dividends_total_monthly_title,
                R.id.widget_dividends_total_daily_title).map { text(view, it) })
        }
    }

    @Test
    fun dividendsOverviewHidesAnEmptyYield() {
        // Holdings worth nothing have no yield.
        serveChanged { data -> data.getJSONObject("quotes").let { q -> q.keys().forEach { q.getJSONObject(it).put("price", 0) } } }
        val view = show(dividends, 110)
        assertEquals(View.GONE, view.findViewById<View>(R.id.widget_dividends_yield_row).visibility)
        // The monthly figure still shows while the yield row is gone.
        assertEquals("$12.96", text(view, R.id.widget_dividends_total_monthly))
    }

    /** Waits (10 s at most) until OkHttp's threads are idle or gone, so that every callback has ended. */
    private fun awaitOkHttpIdle() {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline && Thread.getAllStackTraces().keys.any {
                // A thread counts as busy in any state other than WAITING or TIMED_WAITING, so the
                // loop ends once every OkHttp thread is parked or gone, or when the deadline
                // passes.
                it.name.startsWith("OkHttp") && it.state != Thread.State.WAITING && it.state != Thread.State.TIMED_WAITING }) {
            Thread.sleep(20)
        }
    }

    @Test
    fun aFailedFetchLeavesTheWidgetAsItWas() {
        // Both widgets are first drawn from a good fetch; their views are kept for the identity
        // checks.
        val shown = mapOf(holdings to show(holdings, 121, "w1"), dividends to show(dividends, 122))
        // From here on the fetches fail.
        homeWidgetPreferences.edit().putString("userId", "nobody").commit()
        // On a device an exception that escapes a callback thread ends the app.
        val uncaught = Collections.synchronizedList(mutableListOf<Throwable>())
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Any throwable that escapes any thread is collected, so the test can fail on it later.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            for ((provider, view) in shown) {
                // The count taken before the broadcast lets the wait below target the request this
                // refresh causes.
                val answered = server.answered.get()
                context.sendBroadcast(Intent(context, provider).setAction("REFRESH_WIDGET_ACTION"))
                awaitAnswers(server, answered + 1)
                awaitOkHttpIdle()
                val id = if (provider == holdings) 121 else 122
                // The very same View object means the widget was not redrawn.
                assertSame(provider.simpleName, view, widgetView(id))
            }
        } finally {
            // The old handler is restored before the assertion, so that a failure here cannot
            // leave it replaced.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), uncaught.toList())
    }

    @Test
    fun overviewChartsSpanThePointsThatHaveCome() {
        // A day in minutes, half gone: 195 of 390 points and the repeated last one take 180 of 360 px.
        serveChanged { data -> data.put("pointsPerDay", 390).getJSONObject("quotes").let { q ->
            q.keys().forEach { q.getJSONObject(it).put("intraday", JSONArray(List(195) { 100.0 })) } } }
        val chart = show(holdings, 131, "w1").findViewById<ImageView>(R.id.widget_holdings_overview_chart)
        // The trailing space keeps "width=180" from matching a wider bitmap such as one 1800 px
        // wide.
        assertTrue(shadowOf((chart.drawable as BitmapDrawable).bitmap).description.contains("width=180 "))
        // Before the open no point has come, and the figures still show.
        serveChanged { data -> data.getJSONObject("quotes").let { q -> q.keys().forEach { q.getJSONObject(it).put("intraday", JSONArray()) } } }
        // Even with no points, the total must still read 7,060.
        assertEquals("7,060", text(show(holdings, 132, "w1"), R.id.widget_holdings_total))
        // A year with no dividend point.
        val reply = ("""{"data":{"widgetDividendsOverview":{"totalYearly":"0","totalYearlyDecimal":"0.00",""" +
            """"totalMonthly":"0.00","totalDaily":"0.00","yield":"","currencySymbol":"$","chart":[]}}}""").toByteArray()
        // Port 0 lets the system pick any free port.
        val backend = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        backend.createContext("/") { it.sendResponseHeaders(200, reply.size.toLong()); it.responseBody.use { out -> out.write(reply) } }
        backend.start()
        // The system property sends the next dividends fetch to this server.
        System.setProperty("widgets.graphql.url", "http://127.0.0.1:${backend.address.port}/")
        try {
            // The monthly figure must show as $0.00 even though the chart has no point.
            assertEquals("$0.00", text(show(dividends, 133), R.id.widget_dividends_total_monthly))
        } finally {
            backend.stop(0)
        }
    }
}

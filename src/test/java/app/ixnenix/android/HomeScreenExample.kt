/*
 * Runs all five widgets end to end in one Robolectric test and prints what each one shows, without
 * asserting anything. showEveryWidget starts the server on a data file and loads the preferences
 * from a file. Each widget is then placed under ids 1 to 5, its configuration screen is run when
 * it has one, and an update is sent. List widgets are rendered row by row from their
 * RemoteViewsService factory, while the overviews are taken from awaitChart. describe flattens
 * each resulting view to one line of names, texts, colours and sizes. Last, a tap on the first
 * holdings row reports the intent it starts.
 */
package app.ixnenix.android

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import android.widget.TextView
import app.ixnenix.android.WidgetTestSupport.awaitChart
import app.ixnenix.android.WidgetTestSupport.context
import app.ixnenix.android.WidgetTestSupport.homeWidgetPreferences
import app.ixnenix.android.WidgetTestSupport.listFactory
import app.ixnenix.android.WidgetTestSupport.placeWidget
import app.ixnenix.android.WidgetTestSupport.rows
import app.ixnenix.android.WidgetTestSupport.serve
import app.ixnenix.android.WidgetTestSupport.storePreferences
import app.ixnenix.android.WidgetTestSupport.tapRow
import app.ixnenix.android.WidgetTestSupport.update
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: does the launcher's and the Flutter side's part, then prints what each widget shows.
 * Run with `mvn -q test -Dtest=HomeScreenExample`; -Dexample.data and -Dexample.preferences name
 * other files than the samples in stubs/graphql.
 */
@RunWith(RobolectricTestRunner::class)
class HomeScreenExample {
    @Test
    fun showEveryWidget() {
        // A system property can name another data file; the finally block stops the server even
        // when a step throws.
        val server = serve(File(System.getProperty("example.data", "stubs/graphql/sample-data.json")))
        try {
            storePreferences(File(System.getProperty("example.preferences", "stubs/graphql/sample-preferences.json")))
            // Only the holdings list's list and rows are kept, for the tap at the end.
            val rowWidget = showListWidget(1, WidgetHoldingsListProvider::class.java, WidgetHoldingsListConfiguration::class.java,
                WidgetHoldingsListService::class.java, R.id.widget_holdings_list, R.layout.widget_holdings_list_layout_light)
            showListWidget(2, WidgetWatchlistsListProvider::class.java, WidgetWatchlistsListConfiguration::class.java,
                WidgetWatchlistsListService::class.java, R.id.widget_watchlists_list, R.layout.widget_watchlists_list_layout_light)
            showListWidget(3, WidgetUpcomingEventsProvider::class.java, WidgetUpcomingEventsConfiguration::class.java,
                WidgetUpcomingEventsService::class.java, R.id.widget_upcoming_events_list, R.layout.widget_upcoming_events_layout_light)
            showOverview(4, WidgetHoldingsOverviewProvider::class.java, WidgetHoldingsOverviewConfiguration::class.java,
                R.layout.widget_holdings_overview_layout_light, R.id.widget_holdings_overview_chart)
            // The dividends overview has no configuration screen, so null skips that step in
            // place.
            showOverview(5, WidgetDividendsOverviewProvider::class.java, null,
                R.layout.widget_dividends_overview_layout_light, R.id.widget_dividends_overview_chart)
            clickFirstRow(rowWidget)
        } finally {
            server.stop()
        }
    }

    /** Places the widget and runs its configuration screen with a tap on the first watchlist. */
    private fun place(id: Int, provider: Class<out BroadcastReceiver>, screen: Class<out Activity>?, layout: Int) {
        // The widget must be placed before its screen runs, because the screen reads the widget id
        // from the intent.
        placeWidget(id, provider, layout)
        if (screen != null) {
            val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            val activity = Robolectric.buildActivity(screen, intent).setup().get()
            val list = activity.findViewById<ListView>(R.id.widget_watchlist_select_list)
            // A screen offering one watchlist has already chosen and is finishing, so the tap is
            // made only while it is still open.
            if (!activity.isFinishing) list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        }
        // The printed watchlist comes from defaultPreferences first and otherwise from
        // homeWidgetPreferences, since the screens store in one or the other; "all" is printed
        // when neither holds one.
        println("== ${provider.simpleName} (widget $id, watchlist " +
            "${WidgetTestSupport.defaultPreferences.getString("widget_watchlist_$id", null)
                ?: homeWidgetPreferences.getString("widget_watchlist_$id", "all")})")
    }

    private fun showListWidget(id: Int, provider: Class<out BroadcastReceiver>, screen: Class<out Activity>, service: Class<out RemoteViewsService>,
                               listId: Int, layout: Int): Pair<ListView, List<RemoteViews>> {
        place(id, provider, screen, layout)
        update(provider, id)
        val (list, factory) = listFactory(id, listId, service)
        val rows = rows(factory)
        // Each RemoteViews is applied with the widget's ListView as parent, which gives real views
        // for describe to walk.
        rows.forEach { println("  " + describe(it.apply(context, list))) }
        return list to rows
    }

    private fun showOverview(id: Int, provider: Class<out BroadcastReceiver>, screen: Class<out Activity>?, layout: Int, chartId: Int) {
        place(id, provider, screen, layout)
        // A screen's choice asks for a fetch of its own: let it land before the update's.
        val before = if (screen != null) awaitChart(id, chartId, null) else null
        update(provider, id)
        // The view from the screen's fetch is passed as before, so the printed chart is the
        // update's result; it is null when there was no screen.
        println("  " + describe(awaitChart(id, chartId, before)))
    }

    /** The visible texts with their colours, the visible icons, and the chart's size. */
    private fun describe(view: View): String {
        // A hidden view drops out together with its whole subtree, because its "" is filtered away
        // by the parent.
        if (view.visibility != View.VISIBLE) return ""
        // Views without an id, such as View.NO_ID (-1), have no resource entry name, so they print
        // with no name.
        val name = if (view.id > 0) context.resources.getResourceEntryName(view.id) else ""
        return when (view) {
            is TextView -> if (view.text.isEmpty()) "" else
                "$name=\"${view.text}\"(#${"%06X".format(view.currentTextColor and 0xFFFFFF)})"
            is ImageView -> when (val image = view.drawable) {
                is BitmapDrawable -> "$name=${image.bitmap.width}x${image.bitmap.height}"
                null -> ""
                else -> name
            }
            is ViewGroup -> (0 until view.childCount).map { describe(view.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" ")
            else -> ""
        }
    }

    private fun clickFirstRow(widget: Pair<ListView, List<RemoteViews>>) {
        // tapRow returns the intent the row's tap starts; its component can be null, hence the
        // safe call.
        val opened = tapRow(widget.first, widget.second, 0)
        println("== tap on the first holdings row opens ${opened.component?.shortClassName} with ${opened.action} ${opened.data}")
    }
}

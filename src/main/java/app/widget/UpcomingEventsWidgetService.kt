/*
 * Supplies rows for an upcoming-events home-screen widget. onDataSetChanged reads the user id, the
 * language and three event-type toggles, plus the widget's watchlist, from shared preferences;
 * fetchEvents posts them as a GraphQL query, and the parsed rows replace the events list. getCount
 * and getViewAt render that list, taking each row's value colour straight from the server's color
 * field. A successful reload ends with a broadcast to the events provider, and the widget id from
 * the creating intent keys both the watchlist lookup and that broadcast.
 */
package app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.preference.PreferenceManager
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import app.ixnenix.android.MainActivity
import app.ixnenix.android.R
import app.ixnenix.android.WidgetUpcomingEventsProvider

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Holds one widget's state; context and appWidgetId are assigned in the trailing init block, after
 * the property initializers, so those initializers must not use them.
 */
class UpcomingEventsWidgetService(context: Context, intent: Intent) : RemoteViewsService.RemoteViewsFactory {

    private val context: Context
    /**
     * Tag for the create and destroy log lines.
     */
    private val logTag = "WidgetUpcomingEventsService"
    private val appWidgetId: Int
    private val events = mutableListOf<EventItem>()
    private val client = OkHttpClient()
    /**
     * The holdings factory sends the same action string; the target provider class is what
     * differs.
     */
    private val refreshAction = "REFRESH_WIDGET_FINISHED"

    /**
     * Dark only for UI_MODE_NIGHT_YES; every other masked value picks the light layouts.
     */
    private val isDarkMode: Boolean
        get () {
            return when (context.getResources().configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> true
                Configuration.UI_MODE_NIGHT_NO -> false
                Configuration.UI_MODE_NIGHT_UNDEFINED -> false
                else -> false
            }
        }

    // Tells the widget provider that the list data has been reloaded.
    private fun sendRefreshBroadcast() {
        val refreshIntent = Intent(context, WidgetUpcomingEventsProvider::class.java)
        refreshIntent.action = refreshAction
        refreshIntent.putExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            appWidgetId
        )
        // Putting the full intent into its data URI makes intents for different widget ids unequal
        // under filterEquals, so request code 0 with FLAG_UPDATE_CURRENT does not merge their
        // pending broadcasts.
        refreshIntent.data = Uri.parse(refreshIntent.toUri(Intent.URI_INTENT_SCHEME))
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            refreshIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        pendingIntent.send()
    }

    override fun onCreate() {
        Log.d(logTag, "ON_CREATE")
    }

    /**
     * Blocks on fetchEvents until the response is back or the call fails.
     */
    override fun onDataSetChanged() {
        try {
            val widgetData: SharedPreferences = context.getSharedPreferences(
                "HomeWidgetPreferences",
                Context.MODE_PRIVATE
            )
            // Only userId lacks a default: if it is missing the !! throws and the catch keeps the
            // previous events with no broadcast. The three toggles default to true, so every event
            // type is requested unless it is turned off.
            val userId = widgetData.getString("userId", null)
            val language = widgetData.getString("language", "en")
            val withEarnings = widgetData.getBoolean("withEarnings", true)
            val withDividends = widgetData.getBoolean("withDividends", true)
            // Read from the key withDividendEx into withDividendsEx, then passed as fetchEvents'
            // withDividendEx argument.
            val withDividendsEx = widgetData.getBoolean("withDividendEx", true)

            val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Per-widget key, e.g. widget_watchlist_3 for widget 3; an empty id is sent when none
            // is stored.
            val selectedWatchlistId = defaultSharedPreferences.getString("widget_watchlist_${appWidgetId}", "")

            val data = fetchEvents(userId!!, selectedWatchlistId.toString(), withEarnings, withDividends, withDividendsEx, language!!)
            // Expects data.widgetUpcomingEvents as an array; any other shape throws before the old
            // events are cleared.
            val jsonEvents = data.getJSONObject("data").getJSONArray("widgetUpcomingEvents")
            // Cleared only after a good fetch; a bad element later in the loop leaves just the
            // rows before it and skips the broadcast.
            events.clear()
            for (i in 0 until jsonEvents.length()) {
                events.add(
                    EventItem(jsonEvents.getJSONObject(i).getInt("id"),
                        jsonEvents.getJSONObject(i).getString("symbol"),
                        jsonEvents.getJSONObject(i).getString("companyName"),
                        jsonEvents.getJSONObject(i).getString("value"),
                        jsonEvents.getJSONObject(i).getString("type"),
                        jsonEvents.getJSONObject(i).getString("date"),
                        jsonEvents.getJSONObject(i).getString("color")))
            }
            // Reached only when every element parsed.
            sendRefreshBroadcast()
        }
        catch ( ex: Exception ) {
        }
    }

    override fun onDestroy() {
        Log.d(logTag, "ON_DESTROY")
    }

    override fun getCount(): Int {
        return events.size
    }

    override fun getViewAt(position: Int): RemoteViews {
        val layoutId = if (isDarkMode) R.layout.widget_upcoming_events_item_dark else R.layout.widget_upcoming_events_item_light

        return RemoteViews(context.packageName, layoutId).apply {
            // Placeholder for a position past the end; #00000000 is a fully transparent ARGB
            // colour, so parseColor succeeds and the empty value text stays invisible.
            var item = EventItem(0, "", "", "", "", "", "#00000000")
            if (events.size >= position + 1)
                item = events[position]

            setTextViewText(R.id.widget_item, item.symbol)
            setTextViewText(R.id.widget_item_company_name, item.companyName)
            setTextViewText(R.id.widget_item_date, item.date)
            // color comes from the server and must be a form Color.parseColor accepts, e.g.
            // #RRGGBB or #AARRGGBB; anything else throws here.
            setTextColor(R.id.widget_item_value, Color.parseColor(item.color))
            setTextViewText(R.id.widget_item_value, item.value)
            val fillInIntent = Intent(context, MainActivity::class.java)
            // symbol is inserted into the query as is.
            fillInIntent.setData(Uri.parse("widgetapp://openCompany?symbol=${item.symbol}"))
            fillInIntent.action = "es.antonborri.home_widget.action.LAUNCH"
            // Only data and action are filled in; clicks need a pending-intent template on the
            // collection view to fire.
            setOnClickFillInIntent(R.id.widget_item_layout, fillInIntent)
        }
    }

    override fun getLoadingView(): RemoteViews {
        // Empty item layout in the current theme, shown until the row is ready.
        return RemoteViews(context.packageName, if (isDarkMode) R.layout.widget_upcoming_events_item_dark else R.layout.widget_upcoming_events_item_light)
    }

    override fun getViewTypeCount(): Int {
        // Matches the two item layouts, dark and light, that getViewAt can return.
        return 2
    }

    /**
     * Ids are positions, not the event's own id, so an id follows the slot rather than the event
     * across reloads.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    companion object {
        /**
         * Shared by all instances for the request body.
         */
        private val jsonMediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
    }

    /**
     * Sends a GraphQL POST with the user id, watchlist id, language and three booleans as
     * variables, so the booleans travel as JSON true and false; ${'$'} in the raw string yields
     * the literal dollar signs of the variable names. Returns the parsed response body.
     */
    fun fetchEvents(userId: String, watchlistId: String, withEarnings: Boolean, withDividends: Boolean, withDividendEx: Boolean, lang: String): JSONObject {
        val params = mapOf(
            "query" to """query(
              ${'$'}userId: String,
              ${'$'}watchlistId: String,
              ${'$'}withEarnings: Boolean,
              ${'$'}withDividends: Boolean,
              ${'$'}withDividendEx: Boolean,
              ${'$'}lang: String
            ) {
              widgetUpcomingEvents(
                userId: ${'$'}userId,
                watchlistId: ${'$'}watchlistId,
                withEarnings: ${'$'}withEarnings,
                withDividends: ${'$'}withDividends,
                withDividendEx: ${'$'}withDividendEx,
                lang: ${'$'}lang
              ) {
                id
                date
                symbol
                companyName
                value
                color
                type
              }
            }""",
            "variables" to mapOf(
                "userId" to userId,
                "watchlistId" to watchlistId,
                "withEarnings" to withEarnings,
                "withDividends" to withDividends,
                "withDividendEx" to withDividendEx,
                "lang" to lang
            )
        )

        val body = JSONObject(params).toString().toRequestBody(jsonMediaType)
        // The URL is read from the widgets.graphql.url system property, falling back to a fixed
        // default.
        val request = Request.Builder()
            .url(System.getProperty("widgets.graphql.url", "https://widgets.example/api/graphql"))
            .addHeader("Content-Type", "application/json; charset=utf-8")
            .post(body)
            .build()

        // use closes the response whether it returns or throws; any non-2xx status becomes an
        // IOException that ends the reload in onDataSetChanged.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")

            // Reads the full body as text and parses it as one JSON object; other content throws
            // JSONException.
            return JSONObject(response.body!!.string())
        }
    }

    /**
     * Runs last among the initializers; with no widget id extra, INVALID_APPWIDGET_ID is used for
     * the preference key and the broadcast.
     */
    init {
        this.context = context
        this.appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
    }
}

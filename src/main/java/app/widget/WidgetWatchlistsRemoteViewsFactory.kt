/*
 * Supplies the rows of a home-screen watchlist widget. onDataSetChanged reads the user, timezone,
 * language and this widget's watchlist id from shared preferences, sends a GraphQL query through
 * fetchWatchlists, and rebuilds items from the reply. getCount and getViewAt then read that same
 * list to build one RemoteViews row per quote, styled by the system night mode and the stored
 * stock color scheme. Because items is shared between reloading and rendering, rows show the last
 * reload that got past clearing the list. After each successful reload, a broadcast tagged with
 * the widget id goes to WidgetWatchlistsListProvider.
 */
package app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.preference.PreferenceManager
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import app.ixnenix.android.MainActivity
import app.ixnenix.android.R
import app.ixnenix.android.WidgetWatchlistsListProvider
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class WidgetWatchlistsRemoteViewsFactory(private val context: Context, intent: Intent) :
    RemoteViewsService.RemoteViewsFactory {

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * Read once from the creating intent, with INVALID_APPWIDGET_ID if the extra is missing. It
     * keys both the watchlist preference and the refresh broadcast.
     */
    private val appWidgetId = intent.getIntExtra(
        AppWidgetManager.EXTRA_APPWIDGET_ID
        , AppWidgetManager.INVALID_APPWIDGET_ID
    )

    private val items = ArrayList<QuoteItem>()
    /**
     * Action that WidgetWatchlistsListProvider receives once a reload has filled items.
     */
    private val refreshAction = "REFRESH_WIDGET_FINISHED"
    private val httpClient = OkHttpClient()
    private val logTag = "WidgetWatchlistsListService"

    // region Utility
    private fun isDarkMode(context: Context): Boolean {
        // Masking keeps only the night bits, so other uiMode flags cannot change the answer.
        // Undefined or "no" night mode both give the light layout.
        return when (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> true
            else -> false
        }
    }

    private fun sendRefreshBroadcast() {
        val refreshIntent = Intent(context, WidgetWatchlistsListProvider::class.java).apply {
            action = refreshAction
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // Setting data to the intent's own URI makes intents for different widget ids unequal
            // under Intent.filterEquals, so FLAG_UPDATE_CURRENT does not merge their
            // PendingIntents.
            data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
        }
        PendingIntent.getBroadcast(
            context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        ).send()
    }

    fun fetchWatchlists(
        userId: String,
        watchlistId: String,
        timezone: String,
        lang: String
    ): JSONObject {
        // The four strings travel in the variables map rather than being spliced into the query
        // text. ${'$'} writes a literal dollar sign inside the raw string.
        val payload = mapOf("query" to """query(
              ${'$'}userId: String,
              ${'$'}watchlistId: String,
              ${'$'}timezone: String,
              ${'$'}lang: String
            ) {
              widgetWatchlistsList(
                userId: ${'$'}userId,
                watchlistId: ${'$'}watchlistId,
                timezone: ${'$'}timezone,
                lang: ${'$'}lang
              ) {
                symbol
                name
                price
                changePercent
              }
            }""",
            "variables" to mapOf(
                "userId" to userId,
                "watchlistId" to watchlistId,
                "timezone" to timezone,
                "lang" to lang
            )
        )
        val jsonObject = JSONObject(payload).toString()

        val body = jsonObject.toRequestBody(JSON_MEDIA_TYPE)
        // The endpoint comes from the system property widgets.graphql.url when it is set,
        // otherwise from the fixed default.
        val request = Request.Builder()
            .url(System.getProperty("widgets.graphql.url", "https://widget-backend.example/api/graphql"))
            .header("Content-Type", "application/json; charset=utf-8")
            .post(body)
            .build()

        // execute blocks until the reply arrives, and use closes the response. A non-2xx status
        // throws IOException, and a body that is not JSON throws from JSONObject.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")
            return JSONObject(response.body!!.string())
        }
    }
    // endregion

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        // The position serves as the row id, which hasStableIds reports as stable.
        return position.toLong()
    }

    override fun getLoadingView(): RemoteViews {
        // The placeholder is an empty row in the layout for the current theme.
        return RemoteViews(context.packageName, if (isDarkMode(context)) R.layout.widget_watchlists_list_item_dark else R.layout.widget_watchlists_list_item_light)
    }

    override fun getViewAt(position: Int): RemoteViews {
        val layoutId = if (isDarkMode(context)) {
            R.layout.widget_watchlists_list_item_dark
        } else {
            R.layout.widget_watchlists_list_item_light
        }

        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        // Stored by the app under HomeWidgetPreferences. A missing value falls back to "Default",
        // which takes the else colors below.
        val stockColorScheme = prefs.getString("stockColorScheme", "Default")
        val positiveChangePercentColor =
            if (stockColorScheme == "RedUpGreenDown" || stockColorScheme == "RedUpBlueDown") "#f45531" else "#21cf99"
        // RedUpGreenDown is the default pair reversed. RedUpBlueDown shares its rise color with
        // RedUpGreenDown but uses its own fall color.
        val negativeChangePercentColor =
            if (stockColorScheme == "RedUpGreenDown") "#21cf99" else if (stockColorScheme == "RedUpBlueDown") "#448AFF" else "#f45531"

        return RemoteViews(context.packageName, layoutId).apply {
            // A position past the end yields a blank row instead of throwing. For example, with 3
            // items, position 3 gives 3 >= 4 false, so the row is blank.
            val item = if (items.size >= position + 1) items[position] else QuoteItem("", "", "", "")
            setTextViewText(R.id.widget_item, item.symbol)
            setTextViewText(R.id.widget_item_name, item.displayName)
            setTextViewText(R.id.widget_item_price, item.price)
            // Any "-" in the text counts as a fall. "-1.20%" takes the negative color, while
            // "0.00%" takes the positive one.
            setTextColor(
                R.id.widget_item_change_percent,
                if (item.changePercent.contains("-")) Color.parseColor(negativeChangePercentColor) else Color.parseColor(
                    positiveChangePercentColor
                )
            )
            setTextViewText(
                R.id.widget_item_change_percent, item.changePercent
            )
            val fillIntent = Intent(context, MainActivity::class.java).apply {
                this.data = Uri.parse("exampleapp://openCompany?symbol=${item.symbol}")
                action = "es.antonborri.home_widget.action.LAUNCH"
            }
            setOnClickFillInIntent(R.id.widget_item_layout, fillIntent)
        }
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun onCreate() {
        Log.d(logTag, "ON_CREATE")
    }

    override fun onDataSetChanged() {
        try {
            // Per-widget watchlist ids live in the default preferences, while user, timezone and
            // language live in HomeWidgetPreferences.
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val homeWidgetPreferences =
                context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            val userId = homeWidgetPreferences.getString("userId", null)
            val timezone = homeWidgetPreferences.getString("timezone", null)
            val language = homeWidgetPreferences.getString("language", "en")
            // The key is built from the widget id, so widget 42 reads widget_watchlist_42. A
            // missing entry gives "".
            val watchlistId = prefs.getString("widget_watchlist_$appWidgetId", "")

            // If userId or timezone is absent, the !! throws before any request is made. The old
            // items then stay in place.
            val response = fetchWatchlists(userId!!, watchlistId.toString(), timezone!!, language!!)
            val items = response.getJSONObject("data").getJSONArray("widgetWatchlistsList")
            // Clearing happens only after the request and the lookup of data.widgetWatchlistsList
            // have succeeded.
            this.items.clear()
            for (i in 0 until items.length()) {
                val symbol = items.getJSONObject(i).getString("symbol")
                val name = items.getJSONObject(i).getString("name")
                val price = items.getJSONObject(i).getString("price")
                val changePercent = items.getJSONObject(i).getString("changePercent")
                this.items.add(QuoteItem(symbol, name, price, changePercent))
            }
            // Reached only when every entry parsed, so the provider hears of reloads that
            // finished.
            sendRefreshBroadcast()
        } catch (e: Exception) {
            // Failures are ignored; the widget keeps whatever it already shows.
        }
    }

    override fun onDestroy() {
        Log.d(logTag, "ON_DESTROY")
    }
}

/*
 * Feeds the holdings list of a home-screen widget. onDataSetChanged reads the user's settings and
 * the widget's chosen watchlist from shared preferences, posts a GraphQL query through
 * fetchHoldings, and replaces the holdings list with the parsed rows. getCount and getViewAt then
 * read that list to build one row per holding, coloured by the sign of its change percent and the
 * stored colour scheme. A successful reload ends with a broadcast telling the widget provider that
 * loading finished. The widget id from the creating intent ties the watchlist lookup, the
 * broadcast and the rows to one widget.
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
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import app.ixnenix.android.MainActivity
import app.ixnenix.android.R
import app.ixnenix.android.WidgetHoldingsListProvider

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * One instance serves one widget; context and appWidgetId are assigned in the init block at the
 * end, which runs after the property initializers above it, so those initializers must not read
 * either field.
 */
class HoldingsWidgetService(context: Context, intent: Intent) : RemoteViewsService.RemoteViewsFactory {

    private val context: Context
    private val appWidgetId: Int
    /**
     * Replaced on each reload and read by getCount and getViewAt.
     */
    private val holdings = mutableListOf<HoldingItem>()
    private val client = OkHttpClient()
    /**
     * The events factory sends the same action string; only the broadcast's target class tells the
     * two apart.
     */
    private val refreshAction = "REFRESH_WIDGET_FINISHED"

    /**
     * Only UI_MODE_NIGHT_YES counts as dark; undefined or any other night bits fall back to the
     * light layouts.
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
        val refreshIntent = Intent(context, WidgetHoldingsListProvider::class.java)
        refreshIntent.action = refreshAction
        refreshIntent.putExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            appWidgetId
        )
        // Encoding the whole intent, extras included, into its data URI makes each widget id's
        // intent distinct under Intent.filterEquals, so with request code 0 and
        // FLAG_UPDATE_CURRENT one widget's pending broadcast does not replace another's.
        refreshIntent.data = Uri.parse(refreshIntent.toUri(Intent.URI_INTENT_SCHEME))
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            refreshIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Fires the broadcast at once; FLAG_IMMUTABLE means nothing can fill in or change the
        // intent at send time.
        pendingIntent.send()
    }

    override fun onCreate() {
    }

    /**
     * The network call inside blocks this method until the response arrives or fails.
     */
    override fun onDataSetChanged() {
        try {
            val widgetData: SharedPreferences = context.getSharedPreferences(
                "HomeWidgetPreferences",
                Context.MODE_PRIVATE
            )
            // userId and timezone have no default, so if either is missing the !! below throws and
            // the catch leaves the old list in place with no broadcast; currency falls back to USD
            // and language to en.
            val userId = widgetData.getString("userId", null)
            val timezone = widgetData.getString("timezone", null)
            val currency = widgetData.getString("currency", "USD")
            val language = widgetData.getString("language", "en")

            val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Each widget keeps its own watchlist under a key ending in its id, e.g.
            // widget_watchlist_7 for widget 7; with no entry an empty id is sent.
            val selectedWatchlistId = defaultSharedPreferences.getString("widget_watchlist_${appWidgetId}", "")

            val data = fetchHoldings(userId!!, selectedWatchlistId.toString(), timezone!!, currency!!, language!!)
            // The response must hold data.widgetHoldingsList as an array, otherwise a
            // JSONException ends the reload before the old rows are cleared.
            val jsonStocks = data.getJSONObject("data").getJSONArray("widgetHoldingsList")
            // Cleared only after the fetch and lookup succeed; a missing field in a later element
            // still stops the loop, keeping just the earlier rows and sending no broadcast.
            holdings.clear()
            for (i in 0 until jsonStocks.length()) {
                // symbol and name are passed by position; the other fields are named, so their
                // order here need not match the HoldingItem declaration.
                holdings.add(
                    HoldingItem(jsonStocks.getJSONObject(i).getString("symbol"),
                        jsonStocks.getJSONObject(i).getString("name"),
                        priceChange = jsonStocks.getJSONObject(i).getString("priceChange"),
                        marketValue = jsonStocks.getJSONObject(i).getString("marketValue"),
                        changePercent = jsonStocks.getJSONObject(i).getString("changePercent"))
                )
            }
            // Reached only when every element parsed.
            sendRefreshBroadcast()
        }
        catch ( ex: Exception ) {
        }
    }

    override fun onDestroy() {
    }

    override fun getCount(): Int {
        return holdings.size
    }

    override fun getViewAt(position: Int): RemoteViews {
        // Chosen on each call, so a theme change shows on the next render.
        val layoutId = if (isDarkMode) R.layout.widget_holdings_list_item_dark else R.layout.widget_holdings_list_item_light

        val sharedPrefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        val stockColorScheme = sharedPrefs.getString("stockColorScheme", "Default");

        val greenColor = "#21cf99"
        var redColor = "#f45531";

        // Default scheme: green for gains, red for losses; the "RedUp" schemes show gains in red.
        var colorUp = greenColor;
        if (stockColorScheme == "RedUpGreenDown" || stockColorScheme == "RedUpBlueDown")
            colorUp = redColor;

        // Example: RedUpGreenDown gives red up and green down, RedUpBlueDown gives red up and blue
        // down, and any other value leaves red for down.
        var colorDown = redColor;
        if (stockColorScheme == "RedUpGreenDown")
            colorDown = greenColor;
        else if (stockColorScheme == "RedUpBlueDown")
            colorDown = "#448AFF";

        return RemoteViews(context.packageName, layoutId).apply {
            // A position past the end of holdings yields a blank row instead of an
            // IndexOutOfBoundsException.
            var item = HoldingItem("", "", "", "", "")
            if (holdings.size >= position + 1)
                item = holdings[position]

            var percentColor = colorUp;
            var priceColor = colorUp;
            // The sign is read from the display text: -1.2% picks the down colour, while 0.00%,
            // +1.2% or an empty string pick the up colour.
            if (item.changePercent.startsWith("-")) {
                percentColor = colorDown;
                priceColor = colorDown;
            }
            setTextViewText(R.id.widget_item, item.symbol)
            setTextViewText(R.id.widget_item_name, item.displayName)
            setTextViewText(R.id.widget_item_price, item.marketValue)
            setTextColor(R.id.widget_item_change_percent, Color.parseColor(percentColor))
            setTextColor(R.id.widget_item_price_change, Color.parseColor(priceColor))
            setTextViewText(R.id.widget_item_change_percent, item.changePercent)
            setTextViewText(R.id.widget_item_price_change, item.priceChange)
            val fillInIntent = Intent(context, MainActivity::class.java)
            // symbol is put into the URI query as is.
            fillInIntent.setData(Uri.parse("widgetapp://openCompany?symbol=${item.symbol}"))
            fillInIntent.action = "es.antonborri.home_widget.action.LAUNCH"
            // The fill-in supplies only data and action; a click fires only if a pending-intent
            // template is set on the collection view.
            setOnClickFillInIntent(R.id.widget_item_layout, fillInIntent)
        }
    }

    override fun getLoadingView(): RemoteViews {
        // The row layout with no text set, shown while a row is still loading.
        return RemoteViews(context.packageName, if (isDarkMode) R.layout.widget_holdings_list_item_dark else R.layout.widget_holdings_list_item_light)
    }

    override fun getViewTypeCount(): Int {
        // Counts the dark and light item layouts, the two getViewAt can return.
        return 2
    }

    /**
     * Ids are list positions, so after a reload an id refers to whatever holding now sits at that
     * position.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    companion object {
        /**
         * Shared by all instances as the request body's media type.
         */
        private val jsonMediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
    }

    /**
     * Builds a GraphQL POST whose query declares five string variables and sends their values in a
     * separate variables object; ${'$'} in the raw string yields the literal dollar signs of the
     * variable names. Blocks on execute and returns the parsed body.
     */
    fun fetchHoldings(userId: String, watchlistId: String, timezone: String, currency: String, lang: String): JSONObject {
        val params = mapOf(
            "query" to """query(
              ${'$'}userId: String,
              ${'$'}watchlistId: String,
              ${'$'}timezone: String,
              ${'$'}currency: String,
              ${'$'}lang: String
            ) {
              widgetHoldingsList(
                userId: ${'$'}userId,
                watchlistId: ${'$'}watchlistId,
                timezone: ${'$'}timezone,
                currency: ${'$'}currency,
                lang: ${'$'}lang
              ) {
                symbol
                name
                marketValue
                priceChange
                changePercent
              }
            }""",
            "variables" to mapOf(
                "userId" to userId,
                "watchlistId" to watchlistId,
                "timezone" to timezone,
                "currency" to currency,
                "lang" to lang,
            )
        )

        // JSONObject turns the nested variables map into a nested JSON object.
        val body = JSONObject(params).toString().toRequestBody(jsonMediaType)
        // The endpoint comes from the widgets.graphql.url system property, with a built-in default
        // when that is unset.
        val request = Request.Builder()
            .url(System.getProperty("widgets.graphql.url", "https://widgets.example/api/graphql"))
            .addHeader("Content-Type", "application/json; charset=utf-8")
            .post(body)
            .build()

        // use closes the response on both return and throw; a non-2xx status, e.g. 500, becomes an
        // IOException that the catch in onDataSetChanged absorbs.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")

            // Reads the whole body as one string before parsing; a body that is not a JSON object
            // throws JSONException.
            return JSONObject(response.body!!.string())
        }
    }

    /**
     * Runs after the property initializers above; an intent without the extra leaves appWidgetId
     * as INVALID_APPWIDGET_ID, which is still used for the preference key and the broadcast extra.
     */
    init {
        this.context = context
        this.appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
    }
}

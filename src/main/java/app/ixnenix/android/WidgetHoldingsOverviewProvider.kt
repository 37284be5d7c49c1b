/*
 * Runs a home-screen widget that shows a portfolio total, its change and a small chart, with one
 * cached entry per widget id. fetchHoldings posts a GraphQL query built from the
 * HomeWidgetPreferences file. Its OkHttp callback parses the reply into holdingsByWidgetId and
 * then calls onUpdate for that single widget. onUpdate reads the map, sets texts, colours and
 * arrow icons from the change sign and the stockColorScheme preference, and draws the chart
 * off-screen into a masked bitmap. An AlarmManager schedule, started in onEnabled and restarted on
 * every APPWIDGET_UPDATE broadcast, sends a refresh action every 120 seconds; onReceive turns it
 * into one fetch per widget, and onDisabled cancels it.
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
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.RemoteViews

import spark.SparkAdapter
import spark.SparkView

import java.io.IOException
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import homewidget.BaseWidgetProvider

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

import app.widget.PortfolioTotal

/**
 * The cache map and the HTTP client are instance fields, so only the provider instance that ran
 * fetchHoldings can read the fetched entry in its onUpdate.
 */
class WidgetHoldingsOverviewProvider : BaseWidgetProvider() {
    companion object {
        /**
         * Media type of the JSON request body built in fetchHoldings.
         */
        private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    }

    // Written by fetch callbacks that run at once on several OkHttp threads.
    private var holdingsByWidgetId = ConcurrentHashMap<Int, PortfolioTotal>()

    /**
     * One client is shared by every fetch this instance starts.
     */
    private val httpClient = OkHttpClient()

    /**
     * Fetching and rendering are split: this method only enqueues the request and returns at once,
     * and the widget is redrawn later from the callback thread. The context must be non-null, or
     * the first line throws before any request is made.
     */
    fun fetchHoldings(context: Context?, appWidgetId: Int) {
        val widgetData: SharedPreferences=
            context!!.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        val userId = widgetData.getString("userId", null)
        val timezone = widgetData.getString("timezone", null)
        // The watchlist is stored per widget under a key with the widget id appended, for example
        // widget_watchlist_42; onRestored copies these keys when ids change.
        val watchlistId = widgetData.getString("widget_watchlist_" + appWidgetId, null)
        val currency = widgetData.getString("currency", null)

        // The field names selected here must match the keys read in onResponse: chart is read as
        // an array of numbers and steps as an int, and every other field is read as a string.
        val query = """query(
              ${'$'}userId: String,
              ${'$'}watchlistId: String,
              ${'$'}timezone: String,
              ${'$'}currency: String
            ) {
              widgetHoldingsOverview(
                userId: ${'$'}userId,
                watchlistId: ${'$'}watchlistId,
                timezone: ${'$'}timezone,
                currency: ${'$'}currency
              ) {
                total
                totalDecimal
                changePercent
                changePrice
                currencySymbol
                chart 
                steps
              }
            }"""

        // Values sent as GraphQL variables rather than pasted into the query text; any of them is
        // null when its preference has never been written.
        val variables = mapOf(
                "userId" to userId,
                "watchlistId" to watchlistId,
                "timezone" to timezone,
                "currency" to currency
        )

        val graphqlRequestBody = mapOf("query" to query, "variables" to variables)

        // The endpoint comes from the widgets.graphql.url system property when it is set,
        // otherwise from the built-in default.
        val request = Request.Builder()
            .url(System.getProperty("widgets.graphql.url", "https://portfolioapp.example/api/graphql"))
            .addHeader("Content-Type", "application/json; charset=utf-8")
            .post(JSONObject(graphqlRequestBody).toString().toRequestBody(jsonMediaType))
            .build()

        // enqueue runs the request on OkHttp's own threads, so both callbacks run off the main
        // thread.
        httpClient.newCall(request).enqueue(object : Callback {
            // A network failure is only printed, so the widget keeps whatever it showed last.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        // A non-2xx reply throws inside the callback and the widget is not updated. A
                        // missing field in the JSON throws JSONException, printed below, with the
                        // same outcome.
                        if (!response.isSuccessful) throw IOException("Unexpected code $response")

                        // string() reads the whole body; the surrounding use block closes the
                        // response on every path, including the throws.
                        val responseBody = response.body!!.string()
                        val data = JSONObject(responseBody).getJSONObject("data")
                        val holdingsJson = data.getJSONObject("widgetHoldingsOverview")

                        val chartJson: JSONArray = holdingsJson.getJSONArray("chart")
                        val chartList = ArrayList<Float>()
                        for (i in 0 until chartJson.length()) {
                            // Each point is read as a double and narrowed to Float; an element
                            // that is not a number throws JSONException and nothing is cached.
                            chartList.add(chartJson.getDouble(i).toFloat())
                        }

                        // Replaces any earlier entry for this widget with a new object and a new
                        // list, so points appended by earlier renders are dropped.
                        holdingsByWidgetId[appWidgetId] = PortfolioTotal(
                                total = holdingsJson.getString("total"),
                                totalDecimal = holdingsJson.getString("totalDecimal"),
                                changePercent = holdingsJson.getString("changePercent"),
                                changePrice = holdingsJson.getString("changePrice"),
                                currencySymbol = holdingsJson.getString("currencySymbol"),
                                chart = chartList,
                                steps = holdingsJson.getInt("steps")
                        )

                        // Callback threads are pooled, so a looper may already exist on this thread
                        if (Looper.myLooper() == null) Looper.prepare()
                        // Only the widget whose fetch completed is redrawn, with the preferences
                        // object read at the start of fetchHoldings.
                        val appWidgetManager = AppWidgetManager.getInstance(context)
                        val widgetIds = intArrayOf(appWidgetId)
                        this@WidgetHoldingsOverviewProvider.onUpdate(context, appWidgetManager, widgetIds, widgetData)
                    }
                } catch (e: JSONException) {
                    // An error reply without the data is printed like a network failure.
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Draws each given widget from the cached data. When there is no cached entry, or steps is
     * zero, the layout is pushed unchanged, so the widget shows its default content.
     */
    override fun onUpdate(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray,
            widgetData: SharedPreferences
    ) {
        for (appWidgetId in appWidgetIds) {
            // The layout choice follows the system night mode at render time, not a stored
            // preference.
            val darkMode = isDarkMode(context)

            val views =
                    if (darkMode) RemoteViews(
                        context.packageName,
                        R.layout.widget_holdings_overview_layout_dark
                    )
                    else RemoteViews(context.packageName, R.layout.widget_holdings_overview_layout_light)

            val holdings = holdingsByWidgetId[appWidgetId]

            // A missing entry means no fetch for this id has completed yet in this instance.
            if (holdings != null) {
                // Skipping steps of zero also keeps the width divisions further down from dividing
                // by zero.
                if (holdings.steps != 0) {
                    // Appends a copy of the last point, if there is one. The list is the one cached
                    // in holdingsByWidgetId, so the copy stays for later renders of that entry.
                    holdings.chart.lastOrNull()?.let { holdings.chart.add(it) }

                    // Same preferences file that fetchHoldings reads.
                    val preferences = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                    val valueScheme = preferences.getString("stockColorScheme", "Default")

                    // In the two RedUp schemes the rising colour takes the value the default
                    // scheme uses for falling. Falling then takes the default rising value under
                    // RedUpGreenDown, or a third value under RedUpBlueDown.
                    val green =
                        if (valueScheme == "RedUpGreenDown" || valueScheme == "RedUpBlueDown") "#f45531" else "#21cf99"

                    val red = when (valueScheme) {
                        "RedUpGreenDown" -> "#21cf99"
                        "RedUpBlueDown" -> "#448AFF"
                        else -> "#f45531"
                    }

                    // Base app launch
                    val openAppIntent =
                            Intent(context, MainActivity::class.java).apply {
                                data = Uri.parse("portfolioapp://openHoldings")
                                action = "es.antonborri.home_widget.action.LAUNCH"
                            }
                    val openAppPendingIntent =
                            PendingIntent.getActivity(
                                    context,
                                    0,
                                    openAppIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                            )

                    views.setOnClickPendingIntent(
                            R.id.widget_holdings_overview_container,
                            openAppPendingIntent
                    )

                    views.setTextViewText(R.id.widget_holdings_total, holdings.total)
                    // Keeps only the digits after the leading zero, for example totalDecimal
                    // "0.45" becomes ".45".
                    views.setTextViewText(
                            R.id.widget_holdings_total_decimal,
                            "." + holdings.totalDecimal.replace("0.", "")
                    )
                    views.setTextViewText(R.id.widget_holdings_total_currency_symbol, holdings.currencySymbol)
                    // The sign is stripped because direction is shown by colour and icon, for
                    // example symbol "$" with "-12.30" shows as "$12.30".
                    views.setTextViewText(R.id.widget_holdings_change_price,
                            holdings.currencySymbol +
                            holdings.changePrice.replace("-",""))
                    // The percent keeps its sign, so "-1.2" shows as "-1.2%".
                    views.setTextViewText(R.id.widget_holdings_change_percent, holdings.changePercent + "%")

                    // Direction is taken from the percent text alone: any minus sign selects the
                    // falling colours, icons and chart colours.
                    if(holdings.changePercent.contains("-")){
                        views.setTextColor(R.id.widget_holdings_change_price, Color.parseColor(red))
                        views.setTextColor(R.id.widget_holdings_change_percent, Color.parseColor(red))
                        views.setTextColor(R.id.widget_holdings_overview_title, Color.parseColor(red))
                        // Each spot has five arrow icons, and each branch shows exactly one and
                        // hides the other four, so no icon from an earlier render stays visible.
                        // For a fall, RedUpGreenDown shows down_green, RedUpBlueDown shows
                        // down_blue, and any other scheme shows down_red.
                        if(valueScheme == "RedUpGreenDown"){
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_up_green, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_up_red, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_down_red, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_down_green, View.VISIBLE)
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_down_blue, View.GONE)

                            views.setViewVisibility(R.id.widget_holdings_title_icon_up_green, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_title_icon_up_red, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_title_icon_down_red, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_title_icon_down_green, View.VISIBLE)
                            views.setViewVisibility(R.id.widget_holdings_title_icon_down_blue, View.GONE)

                        }else if(valueScheme == "RedUpBlueDown"){
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_up_green, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_up_red, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_down_red, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_down_green, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_down_blue, View.VISIBLE)

                            views.setViewVisibility(R.id.widget_holdings_title_icon_up_green, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_title_icon_up_red, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_title_icon_down_red, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_title_icon_down_green, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_title_icon_down_blue, View.VISIBLE)
                        }else{
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_up_green, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_up_red, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_down_red, View.VISIBLE)
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_down_green, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_down_blue, View.GONE)

                            views.setViewVisibility(R.id.widget_holdings_title_icon_up_green, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_title_icon_up_red, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_title_icon_down_red, View.VISIBLE)
                            views.setViewVisibility(R.id.widget_holdings_title_icon_down_green, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_title_icon_down_blue, View.GONE)
                        }
                    }else{
                        views.setTextColor(R.id.widget_holdings_change_price, Color.parseColor(green))
                        views.setTextColor(R.id.widget_holdings_change_percent, Color.parseColor(green))
                        views.setTextColor(R.id.widget_holdings_overview_title, Color.parseColor(green))

                        // For a rise, both RedUp schemes show up_red and any other scheme shows
                        // up_green.
                        if(valueScheme == "RedUpGreenDown" || valueScheme == "RedUpBlueDown"){
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_up_green, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_up_red, View.VISIBLE)
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_down_red, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_down_green, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_down_blue, View.GONE)

                            views.setViewVisibility(R.id.widget_holdings_title_icon_up_green, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_title_icon_up_red, View.VISIBLE)
                            views.setViewVisibility(R.id.widget_holdings_title_icon_down_red, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_title_icon_down_green, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_title_icon_down_blue, View.GONE)
                        }else{
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_up_green, View.VISIBLE)
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_up_red, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_down_red, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_down_green, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_change_price_icon_down_blue, View.GONE)

                            views.setViewVisibility(R.id.widget_holdings_title_icon_up_green, View.VISIBLE)
                            views.setViewVisibility(R.id.widget_holdings_title_icon_up_red, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_title_icon_down_red, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_title_icon_down_green, View.GONE)
                            views.setViewVisibility(R.id.widget_holdings_title_icon_down_blue, View.GONE)
                        }

                    }

                    // Size in pixels at twice the density-scaled size. With density 2.0: width =
                    // (180 × 2.0).toInt() × 2 = 720 and height = 200 × 2 = 400.
                    val width =
                            (180.0 * context.resources.displayMetrics.density).toInt() * 2
                    val height =
                            (100.0 * context.resources.displayMetrics.density).toInt() * 2

                    // The adapter reads holdings.chart directly, so it includes the point appended
                    // above.
                    val sparkAdapter: SparkAdapter = ChartAdapter(holdings.chart)

                    // The view is never attached to a window; it is only used to paint into a
                    // bitmap.
                    val sparkView = SparkView(context)
                    sparkView.lineWidth = 12F
                    sparkView.layoutParams = ViewGroup.LayoutParams(width, height)
                    sparkView.adapter = sparkAdapter
                    sparkView.fillType = 2


                    // The fill gradient fades to the widget background colour, which matches the
                    // chosen dark or light layout.
                    val chartBackgroundColor = if(darkMode) Color.parseColor("#121212") else Color.WHITE

                    if(holdings.changePercent.contains("-")){
                        sparkView.lineColor = Color.parseColor(red)
                        // Vertical gradient from the top edge (y = 0) to the bottom (y = height);
                        // CLAMP keeps the end colours beyond that span.
                        sparkView.sparkFillPaint.shader = LinearGradient(
                            0f,
                            0f,
                            0f,
                            height.toFloat(),
                            Color.parseColor(red),
                            chartBackgroundColor,
                            Shader.TileMode.CLAMP
                        )
                    } else {
                        sparkView.lineColor = Color.parseColor(green)
                        sparkView.sparkFillPaint.shader = LinearGradient(
                            0f,
                            0f,
                            0f,
                            height.toFloat(),
                            Color.parseColor(green),
                            chartBackgroundColor,
                            Shader.TileMode.CLAMP
                        )
                    }

                    // Tells the view to read the adapter again now that its size and colours are
                    // set, before it is laid out and drawn.
                    sparkAdapter.notifyDataSetChanged()

                    // The chart only spans the share of steps that already have data
                    sparkView.layout(
                            0,
                            0,
                            width * holdings.chart.size / holdings.steps,
                            height
                    )

                    // An unattached view has no size until layout is called, which is why layout
                    // comes before draw. For the example above, the chart fills the left 360 of
                    // the 720 pixels and the rest of the bitmap stays transparent.
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    sparkView.draw(Canvas(bitmap))

                    // Second bitmap, same size, that receives the masked chart.
                    val roundedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(roundedBitmap)

                    val paint = Paint()
                    // Destination is the data share of the bitmap. The source leaves out 12 pixels
                    // on each side and 6 at the bottom, so in the example the source (12, 0, 348,
                    // 394) is stretched onto (0, 0, 360, 400).
                    val rect = Rect(0, 0, width * holdings.chart.size / holdings.steps, height)
                    val rectOverlap = Rect(12, 0, width * holdings.chart.size / holdings.steps - 12, height - 6)
                    // The top edge sits above the bitmap at minus twice the corner dimension, so
                    // the upper rounding falls mostly outside the canvas while the lower corners
                    // stay rounded.
                    val roundRect =
                            RectF(
                                    0f,
                                    (context.resources.getDimensionPixelSize(R.dimen.widget_corner) * 2 * -1).toFloat(),
                                    width.toFloat(),
                                    height.toFloat()
                            )

                    // Corner radius is 2.5 times the corner dimension, for example 20 px when
                    // widget_corner is 8 px, which puts the rounded shape's top edge at −16.
                    val widgetCornerRadius = context.resources.getDimensionPixelSize(R.dimen.widget_corner) * 2.5f

                    paint.isAntiAlias = true
                    // Opaque grey; the next draw replaces its colour, so only its shape and alpha
                    // matter.
                    paint.color = 0xff424242.toInt()

                    // Both drawings are limited to the data share, so nothing is painted beyond
                    // the last point's column.
                    canvas.clipRect(0, 0, width * holdings.chart.size / holdings.steps, height)
                    canvas.drawRoundRect(
                            roundRect,
                            widgetCornerRadius,
                            widgetCornerRadius,
                            paint
                    )

                    // SRC_IN keeps the chart's pixels only where the rounded shape already has
                    // alpha, so the shape acts as a mask, and transparent chart pixels clear the
                    // grey beneath them.
                    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                    canvas.drawBitmap(bitmap, rectOverlap, rect, paint)

                    views.setImageViewBitmap(R.id.widget_holdings_overview_chart, roundedBitmap)
                }
            }

            // Sent for every widget id, even when nothing was set above.
            appWidgetManager.updateAppWidget(appWidgetId, views)

        }
    }

    /** Timed Updates */
    private val logTag = "WidgetHoldingsOverviewProvider"

    /**
     * Key for a file extra on click intents.
     */
    private val extraClickedFile = "EXTRA_CLICKED_FILE"

    /**
     * Same string as the framework's widget update broadcast; onReceive handles it by refetching
     * and restarting the alarm.
     */
    private val actionAppWidgetUpdate = "android.appwidget.action.APPWIDGET_UPDATE"

    /**
     * Action that onReceive accepts and ignores.
     */
    private val listItemClickedAction = "LIST_ITEM_CLICKED_ACTION"

    /**
     * Action carried by the repeating alarm; it refreshes every widget of this provider.
     */
    private val refreshWidgetAction = "REFRESH_WIDGET_ACTION"

    /**
     * Action that refreshes a single widget named by the EXTRA_APPWIDGET_ID extra.
     */
    private val refreshWidget = "REFRESH_WIDGET"

    /**
     * Builds an explicit broadcast to this provider with a fixed request code and action. Each
     * call therefore matches the same PendingIntent, which lets cancel in onDisabled and
     * restartAlarm remove a schedule made by an earlier call.
     */
    private fun getRefreshPendingIntent(context: Context): PendingIntent {
        val refreshIntent = Intent(context, WidgetHoldingsOverviewProvider::class.java)
        refreshIntent.action = refreshWidgetAction

        return PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Called when the last widget of this provider is removed; it cancels the refresh schedule.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(logTag, "Widget Provider disabled. Turning off timer")
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(getRefreshPendingIntent(context))
    }

    /**
     * Called when the first widget is placed; it starts the refresh schedule.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(logTag, "Widget Provider enabled.  Starting timer to update widget every second")
        restartAlarm(context)
    }

    /**
     * Cancelling first keeps a single schedule, however often this runs. The first alarm fires 120
     * seconds from now and then repeats every 120 000 ms. RTC alarms do not wake a sleeping
     * device, so they are delivered when it next wakes.
     */
    private fun restartAlarm(context: Context) {
        Log.d(logTag, "Restart Alarm")
        val calendar = Calendar.getInstance()

        with(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager) {
            cancel(getRefreshPendingIntent(context))

            calendar.timeInMillis = System.currentTimeMillis()
            calendar.add(Calendar.SECOND, 120)

            setRepeating(
                    AlarmManager.RTC,
                    calendar.timeInMillis,
                    120 * 1000,
                    getRefreshPendingIntent(context)
            )
        }
    }

    /**
     * Handles the custom refresh actions after the base class has seen the intent. Each path ends
     * in fetchHoldings, so the redraw happens later, when the reply arrives.
     */
    override fun onReceive(context: Context?, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            listItemClickedAction -> {}
            refreshWidgetAction -> {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val thisAppWidget =
                        ComponentName(context!!, WidgetHoldingsOverviewProvider::class.java)

                // All widget ids currently placed for this provider, each fetched separately.
                val appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget)

                for (appWidgetId in appWidgetIds) {
                    fetchHoldings(context, appWidgetId)
                }
            }
            refreshWidget -> {
                // If the extra is missing, the default INVALID_APPWIDGET_ID is used as the id for
                // both the preference key and the cache entry.
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                fetchHoldings(context, appWidgetId)
            }
            actionAppWidgetUpdate -> {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val thisAppWidget =
                        ComponentName(context!!, WidgetHoldingsOverviewProvider::class.java)

                val appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget)

                for (appWidgetId in appWidgetIds) {
                    fetchHoldings(context, appWidgetId)
                }

                // Every framework update restarts the timer, so the next timed refresh is 120
                // seconds after this one.
                restartAlarm(context)
            }
        }
    }

    /**
     * Called when widget ids change, for example after a restore, with old and new ids paired by
     * index. It copies each old id's watchlist preference to the new id's key and leaves the old
     * keys in place. A missing old value is copied as an empty string.
     */
    override fun onRestored(
            context: Context?,
            oldWidgetIds: IntArray?,
            newWidgetIds: IntArray?
    ) {
        super.onRestored(context, oldWidgetIds, newWidgetIds)
        Log.d(logTag, "RESTORED")

        val prefs = context!!.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        val editor = prefs.edit()

        for (i in oldWidgetIds!!.indices) {
            editor.putString(
                    "widget_watchlist_${newWidgetIds?.get(i)}",
                    prefs.getString("widget_watchlist_${oldWidgetIds[i]}", "")
            )
        }

        // apply writes the batch asynchronously; a fetch that starts right away may still read the
        // old keys from disk-backed storage only if it uses another instance, while this instance
        // sees the edits at once.
        editor.apply()
    }

    /**
     * Returns true only when the night bits of the current configuration equal UI_MODE_NIGHT_YES;
     * undefined or NO both give false.
     */
    private fun isDarkMode(context: Context): Boolean {
        val currentNightMode: Int =
                context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

        if (currentNightMode != 0 && currentNightMode != Configuration.UI_MODE_NIGHT_NO && currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            return true
        }

        return false
    }

    /**
     * Adapter over the list it is given, with no copy, so it reads the same list that is cached in
     * holdingsByWidgetId. Each index maps to one point, and the value is used as the y coordinate.
     */
    class ChartAdapter(private val chartData: List<Float>) : SparkAdapter() {
        init {
            notifyDataSetChanged()
        }

        override fun getCount(): Int = chartData.size

        /**
         * Returns the boxed Float of the point.
         */
        override fun getItem(index: Int): Any = chartData[index]

        override fun getY(index: Int): Float = chartData[index]
    }
}

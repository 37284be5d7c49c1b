/*
 * Shows a home-screen widget with dividend totals, yield and a sparkline chart, fetched for each
 * widget from a GraphQL endpoint. onReceive reacts to the refresh alarm, an explicit refresh or
 * the system update broadcast by calling fetchWidgetData for each widget id. The OkHttp callback
 * parses the reply into a DividendSummary, stores it in dataByWidgetId and calls onUpdate for that
 * one id. onUpdate picks a dark or light layout, fills in the text and draws the chart into a
 * bitmap; a widget with no stored entry gets the bare layout. startAlarm schedules refresh
 * broadcasts every 15 minutes; they start on enable and on each system update and are cancelled on
 * disable.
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

import app.widget.DividendSummary

import homewidget.BaseWidgetProvider

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

import java.io.IOException
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WidgetDividendsOverviewProvider : BaseWidgetProvider() {
    private val extraClickedFile = "EXTRA_CLICKED_FILE"

    private val widgetUpdateAction = "android.appwidget.action.APPWIDGET_UPDATE"
    private val listItemClickedAction = "LIST_ITEM_CLICKED_ACTION"
    /**
     * Set on the alarm's PendingIntent by buildRefreshIntent and matched in onReceive to refetch
     * every widget of this provider.
     */
    private val refreshWidgetAction = "REFRESH_WIDGET_ACTION"
    /**
     * Matched in onReceive to refetch a single widget, whose id is read from the "appWidgetId"
     * extra.
     */
    private val refreshWidget = "REFRESH_WIDGET"

    private val logTag = "WidgetDividendsOverviewProvider"
    /**
     * Filled only by the response callback in fetchWidgetData, which then renders through this
     * same instance so the new entry is visible to onUpdate. Callbacks for several widgets run at
     * once on OkHttp's threads, hence the concurrent map.
     */
    private var dataByWidgetId: MutableMap<Int, DividendSummary> = ConcurrentHashMap()

    /**
     * One client per provider instance; enqueued calls run and report back on OkHttp's own
     * threads, not the main thread.
     */
    private val httpClient = OkHttpClient()

    companion object {
        private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * The intent, target and request code 0 are the same on every call, so each result matches the
     * PendingIntent built before. That lets the cancel calls in startAlarm and onDisabled reach an
     * alarm scheduled earlier.
     */
    private fun buildRefreshIntent(context: Context): PendingIntent {
        val intent = Intent(context, WidgetDividendsOverviewProvider::class.java)
        intent.action = refreshWidgetAction

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Only the night bits of uiMode are compared: UI_MODE_NIGHT_YES gives true, and undefined or
     * any other value falls back to the light layout.
     */
    private fun isDarkMode(context: Context): Boolean {
        return when (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> true
            Configuration.UI_MODE_NIGHT_NO -> false
            Configuration.UI_MODE_NIGHT_UNDEFINED -> false
            else -> false
        }
    }

    /**
     * Cancelling first leaves only one repeating alarm, although this runs on enable and again on
     * every system update broadcast. RTC does not wake the device, so an alarm that comes due
     * during sleep is delivered at the next wake-up.
     */
    private fun startAlarm(context: Context) {
        // set / reset the alarm

        Log.d(logTag, "Restart Alarm")

        val calendar = Calendar.getInstance()
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Cancel any previously scheduled alarm for this intent
        alarmManager.cancel(buildRefreshIntent(context))

        calendar.timeInMillis = System.currentTimeMillis()
        // 15 * 60 = 900 seconds, so the first refresh comes a quarter hour from now; the repeat
        // interval below is the same 900,000 ms.
        calendar.add(Calendar.SECOND, 15 * 60)

        alarmManager.setRepeating(
                AlarmManager.RTC,
                calendar.timeInMillis,
                1000 * 15 * 60, // 15 min
                buildRefreshIntent(context)
        )
    }

    /**
     * Called for the ids the framework passes and by the fetch callback with a single id. For each
     * id it builds fresh RemoteViews. The text fields and chart are filled only when
     * dataByWidgetId has an entry; otherwise the plain layout is pushed.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences) {
        // Update all the app widgets of this type
        for (appWidgetId in appWidgetIds) {
            // check if dark mode or light mode
            val darkMode = isDarkMode(context)

            // check which layout to use
            val layout = if (darkMode) {
                R.layout.widget_dividends_overview_layout_dark
            }
            else {
                R.layout.widget_dividends_overview_layout_light
            }

            // load layout
            val rv = RemoteViews(context.packageName, layout)

            // Null until a fetch for this id has completed and been parsed in this instance.
            val currentData = dataByWidgetId[appWidgetId]

            if (currentData != null) {
                // The language defaults to "en"; any code other than ko, ja or de keeps the titles
                // defined in the layout.
                val sharedPreferences = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                val appLanguage = sharedPreferences.getString("language", "en")

                // repeat the last chart value, if there is one
                currentData.chart.lastOrNull()?.let { currentData.chart.add(it) }

                // Open the dividends screen on click
                val appIntent = Intent(context, MainActivity::class.java)
                appIntent.data = Uri.parse("exampleapp://openDividends")
                appIntent.action = "es.antonborri.home_widget.action.LAUNCH"

                // Request code 0 and an identical intent for every widget, so all widgets share
                // one PendingIntent that opens the same screen.
                val appPendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    appIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )

                rv.setOnClickPendingIntent(R.id.widget_dividends_overview_container, appPendingIntent)

                when(appLanguage) {
                    "ko" -> {
                        rv.setTextViewText(R.id.widget_dividends_yield_title, "배당수익률")
                        rv.setTextViewText(R.id.widget_dividends_total_monthly_title, "월간")
                        rv.setTextViewText(R.id.widget_dividends_total_daily_title, "일일")
                    }
                    "ja" -> {
                        rv.setTextViewText(R.id.widget_dividends_yield_title, "収益")
                        rv.setTextViewText(R.id.widget_dividends_total_monthly_title, "月次")
                        rv.setTextViewText(R.id.widget_dividends_total_daily_title, "日次")
                    }
                    "de" -> {
                        rv.setTextViewText(R.id.widget_dividends_yield_title, "Rendite")
                        rv.setTextViewText(R.id.widget_dividends_total_monthly_title, "Monatlich")
                        rv.setTextViewText(R.id.widget_dividends_total_daily_title, "Täglich")
                    }
                }

                rv.setTextViewText(R.id.widget_dividends_total, currentData.totalYearly)
                // The server sends the fraction with a leading "0.", e.g. "0.45"; removing "0."
                // gives "45" and the label becomes ".45". "0.05" likewise becomes ".05".
                rv.setTextViewText(R.id.widget_dividends_total_decimal, "." + currentData.totalYearlyDecimal.replace("0.", ""))

                rv.setTextViewText(R.id.widget_dividends_total_currency_symbol, currentData.currencySymbol)
                rv.setTextViewText(R.id.widget_dividends_total_monthly, currentData.currencySymbol + currentData.totalMonthly)
                rv.setTextViewText(R.id.widget_dividends_total_daily, currentData.currencySymbol + currentData.totalDaily)

                // An empty yield string hides the whole row rather than showing a bare "%".
                if (currentData.yieldValue != "") {
                    rv.setTextViewText(R.id.widget_dividends_yield, currentData.yieldValue + "%")
                }
                else {
                    rv.setViewVisibility(R.id.widget_dividends_yield_row, View.GONE)
                }

                rv.setTextColor(R.id.widget_dividends_overview_title, Color.parseColor("#FFAB40"))

                // The chart area is 180 x 100 dp converted to pixels, e.g. density 2.75 gives 495
                // x 275 px. Everything below is drawn at twice that size, 990 x 550, so the line
                // width and crop offsets are in those doubled pixels.
                val height = (100.0 * context.resources.displayMetrics.density).toInt()
                val width = (180.0 * context.resources.displayMetrics.density).toInt()

                // RemoteViews cannot host a custom view, so a detached SparkView is laid out and
                // drawn by hand into a bitmap, which is then sent as an image.
                val chartAdapter = ChartAdapter(currentData.chart)
                val sparkView = SparkView(context)
                val sparkPaint = sparkView.sparkFillPaint

                sparkView.setLineWidth(12f)
                sparkView.layoutParams = ViewGroup.LayoutParams(width * 2, height * 2)
                sparkView.setAdapter(chartAdapter)
                sparkView.setFillType(2)

                // Check if dark or light mode.
                val bgColor = if (darkMode) {
                    Color.parseColor("#121212")
                }
                else {
                    Color.WHITE
                }

                sparkView.setLineColor(Color.parseColor("#FFAB40"))
                // A vertical gradient over the doubled height, from the line's accent color at the
                // top to the layout's background color at the bottom, so the fill under the line
                // fades into the widget.
                sparkPaint.setShader(
                    LinearGradient(
                        0f,
                        0f,
                        0f,
                        (height * 2).toFloat(),
                        Color.parseColor("#FFAB40"),
                        bgColor,
                        Shader.TileMode.CLAMP
                    )
                )

                chartAdapter.notifyDataSetChanged()
                // The view is never attached to a window, so this manual layout gives it its size;
                // without it the view would draw at zero size into the bitmap.
                sparkView.layout(0, 0, width * 2, height * 2)

                val bitmap = Bitmap.createBitmap(width * 2, height * 2, Bitmap.Config.ARGB_8888)
                val sparkCanvas = Canvas(bitmap)
                sparkView.draw(sparkCanvas)

                /**
                 * Now to add some rounded corners we create a clear bitmap with rounded rect drawn
                 * as a mask and using the first bitmap as source
                 */
                val bitmapMask = Bitmap.createBitmap(width * 2, height * 2, Bitmap.Config.ARGB_8888)
                val canvasMask = Canvas(bitmapMask)

                // The mask paint first draws the rounded shape, then is switched to SRC_IN to copy
                // the chart only where that shape was painted.
                val paintMask = Paint()
                val maskRect = Rect(0, 0, width * 2, height * 2)
                // Source area of the chart bitmap: 12 px trimmed from the left and right edges and
                // 6 px from the bottom. drawBitmap stretches the rest back over maskRect.
                val croppedChartRect = Rect(12, 0, (width * 2)-12, (height * 2)-6)
                // The top of the rounded rect sits twice widget_corner above the bitmap, with a
                // radius of 2.5 times widget_corner. With 16 px the top is -32 and the radius 40,
                // so the top corners are almost fully clipped and mainly the bottom corners show
                // rounded.
                val roundRect = RectF(0f, (context.resources.getDimensionPixelSize(R.dimen.widget_corner) * 2) * -1f, (width * 2).toFloat(), (height * 2).toFloat())

                paintMask.isAntiAlias = true
                // Under SRC_IN only the mask's alpha matters, so any opaque color works here.
                paintMask.color = 0xff424242.toInt()

                canvasMask.clipRect(0,0,width*2,height*2)
                canvasMask.drawRoundRect(roundRect, context.resources.getDimensionPixelSize(R.dimen.widget_corner) * 2.5f, context.resources.getDimensionPixelSize(R.dimen.widget_corner) * 2.5f, paintMask)

                // SRC_IN keeps the chart's pixels only where the rounded rect was drawn; pixels
                // outside the rounded corners stay transparent.
                paintMask.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                canvasMask.drawBitmap(bitmap, croppedChartRect, maskRect, paintMask)

                rv.setImageViewBitmap(R.id.widget_dividends_overview_chart, bitmapMask)
            }


            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, rv)
        }
    }


    /**
     * Reads the account, currency and tax settings plus this widget's watchlist from
     * HomeWidgetPreferences. It posts a GraphQL request and returns at once; rendering happens
     * later in the response callback. The context must not be null, because the !! throws. A
     * stored dividendTax that is not a number makes toFloat throw before any request is made.
     */
    fun fetchWidgetData(context: Context?, widgetId: Int) {
        val sharedPreferences = context!!.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

        val userId: String? = sharedPreferences.getString("userId", null)
        val deviceId: String? = sharedPreferences.getString("deviceId", null)
        val dividendTax : String? = sharedPreferences.getString("dividendTax", "0.0")
        val dividendTaxAmount : Float? = dividendTax?.toFloat()
        val useSplitAdjusted: Boolean = sharedPreferences.getBoolean("useDividendAdjusted", true)
        val watchlistId: String? = sharedPreferences.getString("widget_watchlist_$widgetId", null)
        val currency: String? = sharedPreferences.getString("currency", null)
        // Requests data for the year after the current calendar year.
        val year = Calendar.getInstance().get(Calendar.YEAR) + 1

        val query = "query(\n" +
                "              \$userId: String,\n" +
                "              \$deviceId: String,\n" +
                "              \$watchlistId: String,\n" +
                "              \$currency: String,\n" +
                "              \$splitAdjusted: Boolean,\n" +
                "              \$dividendTax: Float,\n" +
                "              \$year: Int\n" +
                "            ) {\n" +
                "              widgetDividendsOverview(\n" +
                "                userId: \$userId,\n" +
                "                deviceId: \$deviceId,\n" +
                "                watchlistId: \$watchlistId,\n" +
                "                splitAdjusted: \$splitAdjusted,\n" +
                "                currency: \$currency,\n" +
                "                dividendTax: \$dividendTax,\n" +
                "                year: \$year\n" +
                "              ) {\n" +
                "                totalYearly\n" +
                "                totalYearlyDecimal\n" +
                "                totalMonthly\n" +
                "                totalDaily\n" +
                "                yield\n" +
                "                currencySymbol\n" +
                "                chart\n" +
                "              }\n" +
                "            }"

        val variables = mapOf(
            "deviceId" to deviceId,
            "userId" to userId,
            "watchlistId" to watchlistId,
            "currency" to currency,
            "splitAdjusted" to useSplitAdjusted,
            "dividendTax" to dividendTaxAmount,
            "year" to year
        )

        val payload = mapOf("query" to query, "variables" to variables)

        // The endpoint comes from the system property widgets.graphql.url and falls back to a
        // built-in default; the body is the JSON object {"query": ..., "variables": {...}}.
        val request = Request.Builder()
            .url(System.getProperty("widgets.graphql.url", "https://widgets.example/api/graphql"))
            .addHeader("Content-Type", "application/json; charset=utf-8")
            .post(JSONObject(payload).toString().toRequestBody(jsonMediaType))
            .build()

        httpClient.newCall(request).enqueue(object : Callback {
            // Failures are only printed; the widget keeps what it last showed until the next alarm
            // or update broadcast starts another fetch.
            override fun onFailure(call: Call, e: IOException) {
                // handle failure
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        // This IOException is not caught by the JSONException handler below, so a
                        // non-2xx reply leaves the stored data and the widget unchanged.
                        if (!response.isSuccessful) throw IOException("Unexpected code $response")

                        // The use block closes the response even when parsing throws.
                        val responseBody = response.body!!.string()
                        // A missing "data" or field throws JSONException, printed below, with the
                        // same outcome.
                        val jsonResponse = JSONObject(responseBody).getJSONObject("data").getJSONObject("widgetDividendsOverview")

                        // Parse chart data
                        val chartJsonArray = jsonResponse.getJSONArray("chart")
                        // getDouble also accepts numeric strings; an element that cannot be read
                        // as a number throws JSONException and skips the whole update.
                        val chartData = mutableListOf<Float>()
                        for (i in 0 until chartJsonArray.length()) {
                            chartData.add(chartJsonArray.getDouble(i).toFloat())
                        }

                        // Set data to the data map
                        dataByWidgetId[widgetId] = DividendSummary(
                            totalYearly = jsonResponse.getString("totalYearly"),
                            totalYearlyDecimal = jsonResponse.getString("totalYearlyDecimal"),
                            totalMonthly = jsonResponse.getString("totalMonthly"),
                            totalDaily = jsonResponse.getString("totalDaily"),
                            yieldValue = jsonResponse.getString("yield"),
                            currencySymbol = jsonResponse.getString("currencySymbol"),
                            chart = chartData
                        )

                        // Update the widget
                        if (Looper.myLooper() == null) {
                            Looper.prepare()
                        }
                        val appWidgetManager = AppWidgetManager.getInstance(context)
                        val appWidgetIds = intArrayOf(widgetId)
                        // Renders only this widget, off the main thread, using the entry stored
                        // just above.
                        this@WidgetDividendsOverviewProvider.onUpdate(context, appWidgetManager, appWidgetIds, sharedPreferences)
                    }
                } catch (e: JSONException) {
                    // handle an error reply without the data
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Runs when the first widget of this provider is placed; it starts the periodic refresh.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)

        Log.d(logTag, "Widget Provider enabled.  Starting timer to update widget every second")

        startAlarm(context)
    }

    /**
     * Runs when the last widget is removed; an equal PendingIntent is built so the cancel matches
     * the scheduled alarm.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)

        Log.d(logTag, "Widget Provider disabled. Turning off timer")

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        alarmManager.cancel(buildRefreshIntent(context))
    }

    /**
     * The base class handles the broadcast first; the branches below then start network fetches
     * for the matching action. context is forced non-null with !!, so a null context throws in the
     * branches that use it.
     */
    override fun onReceive(context: Context?, intent: Intent) {
        super.onReceive(context, intent)

        when (intent.action) {
            listItemClickedAction -> {
            }

            refreshWidgetAction -> {
                // intent fired from alarm manager

                val appWidgetManager = AppWidgetManager.getInstance(context)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context!!, WidgetDividendsOverviewProvider::class.java))

                for (appWidgetId in appWidgetIds) {
                    fetchWidgetData(context, appWidgetId)
                }
            }

            refreshWidget -> {
                // A missing extra yields INVALID_APPWIDGET_ID, and a fetch still runs for that id.
                val widgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID)

                fetchWidgetData(context, widgetId)
            }

            // Refetches every placed widget and restarts the alarm, so each system update also
            // resets the 15-minute cycle.
            widgetUpdateAction -> {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context!!, WidgetDividendsOverviewProvider::class.java))

                for (appWidgetId in appWidgetIds) {
                    fetchWidgetData(context, appWidgetId)
                }

                startAlarm(context)
            }
        }
    }

    /**
     * Copies each widget's watchlist id from its old id to the new id at the same index in
     * HomeWidgetPreferences, where fetchWidgetData reads it. A missing old value is copied as "",
     * and old keys are left in place.
     */
    override fun onRestored(context: Context?, oldWidgetIds: IntArray?, newWidgetIds: IntArray?) {
        super.onRestored(context, oldWidgetIds, newWidgetIds)
        Log.d(logTag, "RESTORED")

        val key = "HomeWidgetPreferences"
        val sharedPreferences = context!!.getSharedPreferences(key, Context.MODE_PRIVATE)
        val editor =  sharedPreferences.edit()

        // Loop through the old and new widget IDs simultaneously
        for (i in oldWidgetIds!!.indices) {
            val oldId = oldWidgetIds[i]
            val newId = newWidgetIds?.get(i)

            // Get the old watchlist ID from preferences
            val savedWatchlistId = sharedPreferences.getString("widget_watchlist_$oldId", "")

            // Save it under the new widget ID
            editor.putString("widget_watchlist_$newId", savedWatchlistId)
        }
        editor.apply()
    }

    /**
     * Reads the given list directly, so the value onUpdate appends to the chart list is part of
     * what gets drawn. getItem and getY return the same value for an index.
     */
    class ChartAdapter(private val chartData: List<Float>) : SparkAdapter() {

        init {
            notifyDataSetChanged() // Notify observers that the data is set
        }

        override fun getCount(): Int {
            return chartData.size
        }

        override fun getItem(index: Int): Any {
            return chartData[index]
        }

        override fun getY(index: Int): Float {
            return chartData[index]
        }
    }
}

/*
 * Lets the user pick one watchlist for a newly placed home-screen widget and stores that choice
 * per widget id. onCreate first sets a cancelled result. loadWatchlists then reads a JSON list of
 * watchlists from "HomeWidgetPreferences" and either picks the only entry at once or shows all of
 * them in a list. Every pick goes through selectWatchlist to saveSelection, which stores the id
 * under "widget_watchlist_<widgetId>" in the default preferences, returns RESULT_OK with the
 * widget id, starts WidgetUpcomingEventsService and finishes.
 */
package app.ixnenix.android

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import org.json.JSONArray
import app.widget.WatchlistItem

/**
 * The configuration screen for the [WidgetUpcomingEventsProvider] AppWidget.
 */
class WidgetUpcomingEventsConfiguration : Activity() {
    /**
     * Only saveSelection sets this, from the launching intent's extras, so it holds
     * INVALID_APPWIDGET_ID until a watchlist is picked.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    /**
     * Positions in this adapter match indexes in the list it is given, and the click listener in
     * loadWatchlists relies on that to map a tap back to a watchlist.
     */
    private inner class UpcomingWatchlistAdapter(
        context: Context?,
        private var watchlists: List<WatchlistItem>
    ) : BaseAdapter() {
        private var inflater: LayoutInflater = LayoutInflater.from(context)
        override fun getCount(): Int {
            return watchlists.size
        }

        override fun getItem(i: Int): Any? {
            return null
        }

        override fun getItemId(i: Int): Long {
            return 0
        }

        /**
         * Reuses the recycled row when the list view passes one and inflates widget_config_item
         * only otherwise; each row shows just the watchlist name.
         */
        override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View {
            var view = view
            if (view == null) {
                view = inflater.inflate(
                    R.layout.widget_config_item, viewGroup, false
                )
            }
            view!!.findViewById<TextView>(R.id.widget_watchlist_item_name).text =
                watchlists[i].name

            return view
        }
    }

    private fun selectWatchlist(watchlistId: String) {
        saveSelection(watchlistId)
    }

    /**
     * The widget id comes from the intent that launched the activity; with no extras nothing is
     * stored and the activity closes with the RESULT_CANCELED set in onCreate.
     */
    private fun saveSelection(watchlistId: String) {
        var prefs: SharedPreferences? = null

        appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
        val extras = intent.extras
        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )

            // Store the value using SharedPreferences
            prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            val editor = prefs.edit()
            // For widget id 42 the watchlist id is stored under widget_watchlist_42, so each
            // widget keeps its own choice.
            val pref_watchlist = "widget_watchlist_${appWidgetId}"
            editor.putString(pref_watchlist, watchlistId)
            editor.apply()
            val appWidgetInfo = AppWidgetManager.getInstance(baseContext)
                .getAppWidgetInfo(appWidgetId)
            val widgetText = appWidgetInfo?.label

            // Start the widget's service for this widget
            val intent = Intent(
                this, WidgetUpcomingEventsService::class.java
            )
            // Put widget ID in extras
            intent.putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                appWidgetId
            )
            // The same intent is returned as the activity result and used to start the service, so
            // both get the widget id and this action string.
            intent.action = "FROM CONFIGURATION ACTIVITY"

            // Make result OK and return
            setResult(RESULT_OK, intent)
            startService(intent)
            finish()
        }

        // Close if no valid widget ID was supplied
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.i("I am invalid", "I am invalid")
            finish()
        }
    }

    /**
     * Expects a JSON array of objects with string fields id and name, such as
     * [{"id":"a","name":"Work"}]; a missing field makes getString throw. With no stored string the
     * list gets no adapter, and an empty array gives an empty list.
     */
    fun loadWatchlists() {
        val context = applicationContext
        var watchlistList: ListView = findViewById<ListView>(R.id.widget_watchlist_select_list)

        val widgetData: SharedPreferences =
            context.getSharedPreferences(
                "HomeWidgetPreferences", Context.MODE_PRIVATE
            )

        var watchlistsJson: JSONArray? = null
        val watchlistsStr = widgetData.getString("watchlists", null)
        watchlistsStr?.let {
            watchlistsJson = JSONArray(watchlistsStr)
        }

        if (watchlistsStr != null) {

            var watchlistItems: MutableList<WatchlistItem> = mutableListOf()

            watchlistsJson?.let { watchlists ->
                (0 until watchlists.length()).forEach {

                    val id = watchlistsJson!!.getJSONObject(it).getString("id")
                    val name = watchlistsJson!!.getJSONObject(it).getString("name")

                    watchlistItems.add(
                        WatchlistItem(id = id, name = name)
                    )
                }

                // If there is only one watchlist, choose it automatically and don't present it
                // in the config UI
                if (watchlistItems.size == 1) {
                    // With one entry whose id is "a", "a" is saved for the widget and the activity
                    // finishes before any adapter is set, so the list never appears.
                    val watchlistId = watchlistItems[0].id
                    selectWatchlist(watchlistId)
                    return
                }

                watchlistList.adapter = UpcomingWatchlistAdapter(context, watchlistItems)
                watchlistList.onItemClickListener =
                    AdapterView.OnItemClickListener { parent, view, position, id ->
                        val watchlist: WatchlistItem = watchlistItems[position]
                        val watchlistId = watchlist.id
                        selectWatchlist(watchlistId)
                    }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val actionBar = this.actionBar
        actionBar?.setBackgroundDrawable(
            ColorDrawable(Color.parseColor("#21cf99"))
        )

        setContentView(R.layout.widget_config)

        val actionBarTitle = this.actionBar
        actionBarTitle?.setTitle("Select Watchlist")

        setContentView(R.layout.widget_config)
        // Set before loading so that leaving without a pick reports RESULT_CANCELED; saveSelection
        // replaces it with RESULT_OK.
        setResult(RESULT_CANCELED)

        loadWatchlists()
    }
}

/*
 * Lets the user choose which watchlist a holdings overview widget shows. It parses the watchlist
 * JSON array stored under "watchlists" in HomeWidgetPreferences and saves the chosen id under
 * widget_watchlist_<widgetId>. The choice comes from a list tap, or happens automatically when
 * exactly one watchlist exists. It then returns RESULT_OK with the widget id, broadcasts
 * REFRESH_WIDGET to WidgetHoldingsOverviewProvider, and finishes. The result starts as canceled,
 * so leaving without a choice reports cancellation to the widget host.
 */
package app.ixnenix.android

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import app.widget.WatchlistItem
import org.json.JSONArray

class WidgetHoldingsOverviewConfiguration : Activity() {

    /**
     * Set in saveSelection from the launching intent.
     */
    private var widgetId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        getActionBar()?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#21cf99")))
        setContentView(R.layout.widget_config)
        getActionBar()?.title = "Select Watchlist"

        // Set before any choice, so pressing back or a missing watchlist list leaves the result
        // canceled.
        setResult(RESULT_CANCELED)

        loadWatchlists()
    }

    private fun selectWatchlist(watchlist: String) {
       saveSelection(watchlist)
    }

    /**
     * If the launching intent has no extras, nothing is saved and the activity just finishes. With
     * extras, the id is read, the choice is stored and broadcast, and the activity finishes inside
     * the let block.
     */
    private fun saveSelection(watchlist: String) {
        // Get the ID of the widget that is being configured
        widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
        intent.extras?.let { extras ->
            widgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
            val prefs = applicationContext.getSharedPreferences(
                "HomeWidgetPreferences",
                Context.MODE_PRIVATE
            )
            val editor = prefs.edit()
            editor.putString("widget_watchlist_$widgetId", watchlist)
            editor.apply()
            val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(baseContext)
            appWidgetManager.getAppWidgetInfo(widgetId)?.label

            // This local intent shadows the activity's own intent; the same object is both the
            // activity result and the refresh broadcast.
            val intent = Intent(this@WidgetHoldingsOverviewConfiguration, WidgetHoldingsOverviewProvider::class.java)

            // Intent that carries the widget's ID as an extra.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            intent.action = "REFRESH_WIDGET"

            setResult(
                RESULT_OK,
                intent
            )

            applicationContext.sendBroadcast(intent)
            finish()

        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.i("I am invalid","I am invalid")
            finish()
        }
    }


    fun loadWatchlists() {
        val listView = findViewById<ListView>(R.id.widget_watchlist_select_list)
        val prefs = applicationContext.getSharedPreferences(
            "HomeWidgetPreferences",
            Context.MODE_PRIVATE
        )
        // When there is no stored JSON, the list stays empty and the activity waits with a
        // canceled result. Each array element must have string "id" and "name" fields, or the JSON
        // parser throws.
        val watchlistsJson = prefs.getString("watchlists", null)
        watchlistsJson?.let { json ->
            val jsonArray = JSONArray(json)
            val watchlists = mutableListOf<WatchlistItem>()
            for (i in 0 until jsonArray.length()) {
                watchlists.add(
                    WatchlistItem(
                        jsonArray.getJSONObject(i).getString("id"),
                        jsonArray.getJSONObject(i).getString("name")
                    )
                )
            }
            // With exactly one watchlist the list is never shown; zero watchlists give an empty
            // list.
            if (watchlists.size == 1) {
                val watchlist = watchlists.get(0).id
                selectWatchlist(watchlist)
            } else {
                val adapter = WatchlistAdapter(applicationContext, watchlists)
                listView.adapter = adapter
                listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // The position indexes watchlists directly because the adapter shows that
                        // same list in the same order.
                        val selectedWatchlist = watchlists[position].id
                        selectWatchlist(selectedWatchlist)
                    }
                }
            }
        }
    }

    /**
     * getItem returns null and getItemId returns 0 because the click listener reads the watchlist
     * by position instead of asking the adapter.
     */
    private inner class WatchlistAdapter(context: Context?, private val watchlists: List<WatchlistItem>) : BaseAdapter() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getCount(): Int {
            return watchlists.size
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Recycled rows are reused, and a new row is inflated only when none is passed in.
            var convertView = convertView
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.widget_config_item, parent, false)
            }
            convertView!!.findViewById<TextView>(R.id.widget_watchlist_item_name).setText(watchlists[position].name)
            return convertView
        }
    }
}

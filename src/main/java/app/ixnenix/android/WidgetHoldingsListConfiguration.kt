/*
 * Lets the user pick a watchlist for a newly placed holdings-list widget. The stored watchlists
 * come from a JSON array in HomeWidgetPreferences. When there is exactly one, it is chosen without
 * showing the list; otherwise the user taps one in a ListView. A choice saves the id under the
 * widget's key, starts WidgetHoldingsListService for that widget, returns RESULT_OK and closes the
 * screen.
 */
package app.ixnenix.android

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import app.widget.WatchlistItem

import org.json.JSONArray

class WidgetHoldingsListConfiguration : Activity() {
    private var appWidgetId: Int = 0

    private fun onWatchlistSelected(watchlistId: String) {
        saveWatchlistAndFinish(watchlistId)
    }

    /**
     * If nothing is stored, the list stays empty and the result stays cancelled. Each entry needs
     * string "id" and "name" fields, or JSONException escapes into onCreate. Exactly one entry is
     * chosen at once; an empty array shows an empty list.
     */
    fun loadWatchlists() {
        val context = applicationContext
        val watchlistListView = findViewById<ListView>(R.id.widget_watchlist_select_list)
        val sharedPreferences = context.getSharedPreferences("HomeWidgetPreferences", MODE_PRIVATE)
        val storedWatchlists = sharedPreferences.getString("watchlists", null)

        if (storedWatchlists != null) {
            val jsonArray = JSONArray(storedWatchlists)

            val watchlists: MutableList<WatchlistItem> = ArrayList<WatchlistItem>()
            for (i in 0..<jsonArray.length()) {
                val watchlistObject = jsonArray.getJSONObject(i)

                val watchlist = WatchlistItem(
                    watchlistObject.getString("id"),
                    watchlistObject.getString("name")
                )
                watchlists.add(watchlist)
            }

            if (watchlists.size == 1) {
                onWatchlistSelected(watchlists[0].id)
            }
            else {
                watchlistListView.setAdapter(WatchlistAdapter(context, watchlists))
                // The position maps straight into watchlists because the adapter shows them in the
                // same order.
                watchlistListView.setOnItemClickListener { parent, view, position, id ->
                    onWatchlistSelected(watchlists[position].id)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val actionBar = this.actionBar
        actionBar?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#21cf99")))

        setContentView(R.layout.widget_config)

        getActionBar()?.setTitle("Select Watchlist")
        setContentView(R.layout.widget_config)

        // Set before anything else, so leaving the screen without a choice reports the placement
        // as cancelled.
        setResult(RESULT_CANCELED)

        this.loadWatchlists()
    }

    /**
     * The widget id comes from the launch extras. The watchlist id is written as
     * widget_watchlist_<widgetId> to the default shared preferences. Without extras the id stays
     * INVALID_APPWIDGET_ID and only the finish below runs.
     */
    private fun saveWatchlistAndFinish(watchlistId: String?) {
        val extras: Bundle? = intent.getExtras()
        appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )

            val prefs =
                PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
            prefs.putString("widget_watchlist_" + appWidgetId, watchlistId)
            prefs.apply()

            val widgetManager = AppWidgetManager.getInstance(getBaseContext())
            val widgetProviderInfo = widgetManager.getAppWidgetInfo(appWidgetId)
            // getAppWidgetInfo returns null for an unknown id.
            val widgetLabel = widgetProviderInfo?.label

            val intent = Intent(this, WidgetHoldingsListService::class.java)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            intent.setAction("FROM CONFIGURATION ACTIVITY")
            // The result intent carries the widget id, which the host expects back from a
            // configuration screen with RESULT_OK.
            setResult(RESULT_OK, intent)

            this.startService(intent)

            finish()
        }


        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.i("I am invalid", "I am invalid")
            finish()
        }
    }

    /**
     * getItem and getItemId return fixed values, and the click listener indexes watchlists by
     * position. Rows reuse convertView when one is given.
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
            var convertView = convertView
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.widget_config_item, parent, false)
            }

            val watchlistName: TextView = convertView!!.findViewById(R.id.widget_watchlist_item_name)
            watchlistName.text = watchlists[position].name

            return convertView
        }
    }
}

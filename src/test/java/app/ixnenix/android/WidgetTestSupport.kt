package app.ixnenix.android

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsAdapter
import android.widget.RemoteViewsService
import android.widget.TextView
import graphql.GraphQLStandIn
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the launcher and the Flutter side do before a widget runs. */
object WidgetTestSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()

    val homeWidgetPreferences: SharedPreferences
        get() = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

    val defaultPreferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(context)

    /** Starts the GraphQL stand-in on a data file and points the widgets' endpoint setting at it. */
    fun serve(data: File = File("stubs/graphql/sample-data.json")): GraphQLStandIn {
        val server = GraphQLStandIn(data).start()
        System.setProperty("widgets.graphql.url", server.url)
        return server
    }

    /** What the Flutter side stores: strings, booleans, and the watchlists array as JSON text. */
    fun storePreferences(file: File = File("stubs/graphql/sample-preferences.json")) {
        val values = JSONObject(file.readText())
        val editor = homeWidgetPreferences.edit()
        for (key in values.keys()) {
            when (val value = values.get(key)) {
                is Boolean -> editor.putBoolean(key, value)
                is JSONArray -> editor.putString(key, value.toString())
                else -> editor.putString(key, value.toString())
            }
        }
        editor.commit()
    }

    /** Places a widget; each update then gets a new view, as a host that inflates anew shows it. */
    fun placeWidget(id: Int, provider: Class<*>, layout: Int) {
        shadowOf(AppWidgetManager.getInstance(context)).setAlwaysRecreateViewsDuringUpdate(true)
        shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(id, AppWidgetProviderInfo().apply {
            this.provider = ComponentName(context, provider)
            initialLayout = layout
        })
    }

    /**
     * APPWIDGET_UPDATE as the host sends it: to the named provider alone, on a new instance.
     * (Robolectric would hand an explicit broadcast to every receiver whose filter matches.)
     */
    fun update(provider: Class<out BroadcastReceiver>, vararg ids: Int) =
        deliver(provider, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))

    /** A host broadcast (update, enabled, disabled, restored) to the named provider alone, on a new instance. */
    fun deliver(provider: Class<out BroadcastReceiver>, intent: Intent) {
        provider.getDeclaredConstructor().newInstance().onReceive(context, intent.setComponent(ComponentName(context, provider)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun widgetView(id: Int): View? = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id)

    /**
     * Waits (10 s at most) for an overview's fetch, answered on OkHttp's own thread, to redraw the
     * widget: a view other than [before] that holds a chart.
     */
    fun awaitChart(id: Int, chartId: Int, before: View?): View {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val view = widgetView(id)
            if (view != null && view !== before && view.findViewById<ImageView>(chartId).drawable != null) return view
            Thread.sleep(20)
        }
        throw AssertionError("widget $id was not redrawn with a chart")
    }

    /** Waits (10 s at most) until the stand-in has answered [count] requests, then lets the answer land. */
    fun awaitAnswers(server: GraphQLStandIn, count: Int) {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (server.answered.get() >= count) break
            Thread.sleep(20)
        }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The list in the widget's applied view, and the factory its service gives for the provider's intent. */
    fun listFactory(id: Int, listId: Int, service: Class<out RemoteViewsService>): Pair<ListView, RemoteViewsService.RemoteViewsFactory> {
        val list = widgetView(id)!!.findViewById<ListView>(listId)
        val intent = (list.adapter as RemoteViewsAdapter).remoteViewsServiceIntent
        return list to Robolectric.setupService(service).onGetViewFactory(intent)
    }

    fun rows(factory: RemoteViewsService.RemoteViewsFactory): List<RemoteViews> {
        factory.onDataSetChanged()
        return (0 until factory.count).map { factory.getViewAt(it) }
    }

    /** The texts of a view's visible text views, in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * A tap on a row as the host delivers it: the rows sit in the widget's list as collection
     * children, and the row's fill-in intent is merged into the list's template. Returns the
     * activity intent that the tap started.
     */
    fun tapRow(list: ListView, rows: List<RemoteViews>, position: Int): Intent {
        list.adapter = object : BaseAdapter() {
            override fun getCount() = rows.size
            override fun getItem(position: Int) = rows[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
                rows[position].apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(context, parent)
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 800, 2000)
        list.performItemClick(list.getChildAt(position), position, position.toLong())
        return shadowOf(context as Application).nextStartedActivity
    }
}

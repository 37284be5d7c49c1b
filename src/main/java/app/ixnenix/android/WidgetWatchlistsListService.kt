/*
 * Supplies the widget host with a WidgetWatchlistsRemoteViewsFactory made from the application
 * context and the incoming intent, which holds the widget id.
 */
package app.ixnenix.android

import android.content.Intent
import android.widget.RemoteViewsService
import app.widget.WidgetWatchlistsRemoteViewsFactory

class WidgetWatchlistsListService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return WidgetWatchlistsRemoteViewsFactory(this.applicationContext, intent)
    }
}

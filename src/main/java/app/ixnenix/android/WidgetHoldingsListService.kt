/*
 * Hands each widget list a HoldingsWidgetService built from the app context and the binding
 * intent.
 */
package app.ixnenix.android

import android.content.Intent
import android.widget.RemoteViewsService
import app.widget.HoldingsWidgetService

class WidgetHoldingsListService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = HoldingsWidgetService(applicationContext, intent)
}

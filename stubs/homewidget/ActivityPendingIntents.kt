// Stand-in for the home-widget plugin's launch intent helper (no registry here serves it).
package homewidget

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object ActivityPendingIntents {
    const val ACTION_LAUNCH = "es.antonborri.home_widget.action.LAUNCH"

    /**
     * Opens the activity with the plugin's launch action. Mutable, so that a list row's fill-in
     * intent (its data URI) merges into it.
     */
    fun <T : Activity> getActivity(context: Context, activityClass: Class<T>): PendingIntent {
        val intent = Intent(context, activityClass).setAction(ACTION_LAUNCH)
        return PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }
}

package app.widget

/**
 * One watchlist a configuration screen offers; id is what the widget stores.
 */
data class WatchlistItem(
    val id: String,
    val name: String
)

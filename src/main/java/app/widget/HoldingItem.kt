/*
 * Holds one holdings row; every field is a display string from the server.
 */
package app.widget

data class HoldingItem(
    val symbol: String,
    val displayName: String,
    val marketValue: String,
    val priceChange: String,
    val changePercent: String
)

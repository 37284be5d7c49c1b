/*
 * Holds one quote row; price and change percent are display strings.
 */
package app.widget

data class QuoteItem(
    val symbol: String,
    val displayName: String,
    val price: String,
    val changePercent: String,
)

/*
 * Holds one upcoming event row, whose color text sets the value's colour.
 */
package app.widget

data class EventItem(
    val id: Int,
    val symbol: String,
    val companyName: String,
    val value: String,
    val type: String,
    val date: String,
    val color: String
)

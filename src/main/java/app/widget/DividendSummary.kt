/*
 * Holds the dividend figures a widget shows: display strings plus numeric chart points.
 */
package app.widget

data class DividendSummary(
    val totalYearly: String,
    val totalYearlyDecimal: String,
    val totalMonthly: String,
    val totalDaily: String,
    val yieldValue: String,
    val currencySymbol: String,
    val chart: MutableList<Float>
)

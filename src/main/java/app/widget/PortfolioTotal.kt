package app.widget

/**
 * Totals arrive as display strings; only chart and steps are numeric.
 */
data class PortfolioTotal(
    val total: String,
    val totalDecimal: String,
    val changePrice: String,
    val changePercent: String,
    val currencySymbol: String,
    val chart: MutableList<Float>,
    val steps: Int
)

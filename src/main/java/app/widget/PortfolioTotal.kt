package app.widget

/**
 * Totals arrive as display strings; only chart and count are numeric.
 */
data class PortfolioTotal(
    val total: String,
    val totalDecimal: String,
    val changePrice: String,
    val changePercent: String,
    val currencySymbol: String,
    val chart: List<Float>,
    val count: Int
)

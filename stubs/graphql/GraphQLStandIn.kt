// Stand-in for the widgets' GraphQL backend, which no machine here reaches. It runs in-process on
// 127.0.0.1 and computes each answer from a JSON data file (see sample-data.json beside it).
package graphql

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers POST /api/graphql with {"data": {<root field>: ...}} for the five fields the widgets
 * ask for, reading the root field from the query text and its arguments from "variables". An
 * unknown user gets {"errors": [...], "data": null}.
 */
class GraphQLStandIn(dataFile: File) {
    private val data = JSONObject(dataFile.readText())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** How many requests have been answered in full, for callers that wait on an answer. */
    val answered = AtomicInteger()

    /** The endpoint to point the widgets' "widgets.graphql.url" setting at. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/api/graphql"

    init {
        server.createContext("/api/graphql") { exchange -> exchange.use { answer(it) } }
    }

    fun start(): GraphQLStandIn = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return reply(exchange, 405, JSONObject().put("errors", errors("POST only")))
        val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        reply(exchange, 200, execute(request.getString("query"), request.optJSONObject("variables") ?: JSONObject()))
    }

    private fun reply(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
        answered.incrementAndGet()
    }

    private fun errors(message: String) = JSONArray().put(JSONObject().put("message", message))

    /** The field named first inside the operation's selection set, e.g. widgetHoldingsList. */
    private fun rootField(query: String): String? =
        Regex("""\{\s*(\w+)""").find(query)?.groupValues?.get(1)

    private fun execute(query: String, variables: JSONObject): JSONObject {
        // Only the first field named in the query is answered, and its whole computed object is
        // returned whatever subfields the query selects, unlike a GraphQL server, which resolves
        // every root field and returns only the selected subfields.
        val field = rootField(query)
        val user = data.getJSONObject("users").optJSONObject(variables.optString("userId"))
        if (user == null) {
            return JSONObject().put("errors", errors("Unknown user")).put("data", JSONObject.NULL)
        }
        val holdings = holdings(user, variables.optString("watchlistId"))
        val currency = data.getJSONObject("currencies").let {
            it.optJSONObject(variables.optString("currency")) ?: it.getJSONObject("USD")
        }
        val value: Any = when (field) {
            "widgetHoldingsList" -> holdingsList(holdings, currency)
            "widgetWatchlistsList" -> watchlistsList(holdings)
            "widgetUpcomingEvents" -> upcomingEvents(holdings, variables)
            "widgetHoldingsOverview" -> holdingsOverview(holdings, currency)
            "widgetDividendsOverview" -> dividendsOverview(holdings, currency, variables.optDouble("dividendTax", 0.0))
            else -> return JSONObject().put("errors", errors("Unknown field $field")).put("data", JSONObject.NULL)
        }
        return JSONObject().put("data", JSONObject().put(field, value))
    }

    /** Symbol to share count: the chosen watchlist's, or all the user's when none is chosen. */
    private fun holdings(user: JSONObject, watchlistId: String): Map<String, Double> {
        val result = linkedMapOf<String, Double>()
        val watchlists = user.getJSONArray("watchlists")
        for (i in 0 until watchlists.length()) {
            val watchlist = watchlists.getJSONObject(i)
            if (watchlistId.isNotEmpty() && watchlistId != "null" && watchlist.getString("id") != watchlistId) continue
            val items = watchlist.getJSONArray("holdings")
            for (j in 0 until items.length()) {
                val holding = items.getJSONObject(j)
                result.merge(holding.getString("symbol"), holding.getDouble("shares"), Double::plus)
            }
        }
        return result
    }

    private fun quote(symbol: String): JSONObject = data.getJSONObject("quotes").getJSONObject(symbol)

    private fun holdingsList(holdings: Map<String, Double>, currency: JSONObject) = JSONArray().apply {
        val rate = currency.getDouble("rate")
        val symbol = currency.getString("symbol")
        for ((ticker, shares) in holdings) {
            val quote = quote(ticker)
            val price = quote.getDouble("price")
            val previous = quote.getDouble("previousClose")
            put(JSONObject()
                .put("symbol", ticker)
                .put("name", quote.getString("name"))
                .put("marketValue", symbol + money(shares * price * rate))
                .put("priceChange", signed(shares * (price - previous) * rate, symbol))
                .put("changePercent", signed(percent(price, previous), "") + "%"))
        }
    }

    private fun watchlistsList(holdings: Map<String, Double>) = JSONArray().apply {
        val usd = data.getJSONObject("currencies").getJSONObject("USD").getString("symbol")
        for (ticker in holdings.keys) {
            val quote = quote(ticker)
            put(JSONObject()
                .put("symbol", ticker)
                .put("name", quote.getString("name"))
                .put("price", usd + money(quote.getDouble("price")))
                .put("changePercent", signed(percent(quote.getDouble("price"), quote.getDouble("previousClose")), "") + "%"))
        }
    }

    private fun upcomingEvents(holdings: Map<String, Double>, variables: JSONObject): JSONArray {
        val enabled = mapOf(
            "earnings" to variables.optBoolean("withEarnings", true),
            "dividend" to variables.optBoolean("withDividends", true),
            "dividendEx" to variables.optBoolean("withDividendEx", true),
        )
        val colors = data.getJSONObject("eventColors")
        val all = data.getJSONArray("events")
        val chosen = (0 until all.length()).map { all.getJSONObject(it) }
            .filter { it.getString("symbol") in holdings && enabled[it.getString("type")] == true }
            .sortedBy { it.getString("date") }
        return JSONArray().apply {
            for (event in chosen) {
                put(JSONObject(event.toString())
                    .put("companyName", quote(event.getString("symbol")).getString("name"))
                    .put("color", colors.getString(event.getString("type"))))
            }
        }
    }

    private fun holdingsOverview(holdings: Map<String, Double>, currency: JSONObject): JSONObject {
        val rate = currency.getDouble("rate")
        var total = 0.0
        var previous = 0.0
        for ((ticker, shares) in holdings) {
            total += shares * quote(ticker).getDouble("price") * rate
            previous += shares * quote(ticker).getDouble("previousClose") * rate
        }
        // The portfolio's value at each intraday point that every quote has reached.
        val points = holdings.keys.minOfOrNull { quote(it).getJSONArray("intraday").length() } ?: 0
        val chart = JSONArray()
        for (i in 0 until points) {
            chart.put(round(holdings.entries.sumOf { (ticker, shares) ->
                shares * quote(ticker).getJSONArray("intraday").getDouble(i) * rate
            }))
        }
        val (whole, decimal) = split(total)
        return JSONObject()
            .put("total", whole)
            .put("totalDecimal", decimal)
            .put("changePrice", signedNumber(total - previous))
            .put("changePercent", signedNumber(if (previous == 0.0) 0.0 else (total - previous) / previous * 100))
            .put("currencySymbol", currency.getString("symbol"))
            .put("chart", chart)
            .put("steps", data.getInt("pointsPerDay"))
    }

    private fun dividendsOverview(holdings: Map<String, Double>, currency: JSONObject, taxPercent: Double): JSONObject {
        val rate = currency.getDouble("rate")
        val afterTax = 1 - taxPercent / 100
        val monthly = DoubleArray(12)
        var value = 0.0
        for ((ticker, shares) in holdings) {
            val perShare = quote(ticker).getJSONArray("dividendsPerShare")
            for (m in 0 until 12) monthly[m] += shares * perShare.getDouble(m) * rate * afterTax
            value += shares * quote(ticker).getDouble("price") * rate
        }
        val yearly = monthly.sum()
        val (whole, decimal) = split(yearly)
        return JSONObject()
            .put("totalYearly", whole)
            .put("totalYearlyDecimal", decimal)
            .put("totalMonthly", money(yearly / 12))
            .put("totalDaily", money(yearly / 365))
            .put("yield", if (value == 0.0) "" else plain(yearly / value * 100))
            .put("currencySymbol", currency.getString("symbol"))
            .put("chart", JSONArray().apply { monthly.forEach { put(round(it)) } })
    }

    private fun percent(price: Double, previous: Double) = (price - previous) / previous * 100

    private fun cents(value: Double): BigDecimal = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP)

    private fun round(value: Double): Double = cents(value).toDouble()

    private fun money(value: Double): String = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US)).format(cents(value))

    private fun plain(value: Double): String = cents(value).toPlainString()

    /** "+1,234.50" or "-$12.30": the sign first, then the currency symbol. */
    private fun signed(value: Double, symbol: String): String =
        (if (cents(value).signum() < 0) "-" else "+") + symbol + money(Math.abs(value))

    private fun signedNumber(value: Double): String = (if (cents(value).signum() < 0) "-" else "") + plain(Math.abs(value))

    /** 12345.678 gives ("12,345", "0.68"). */
    private fun split(value: Double): Pair<String, String> {
        val rounded = cents(value)
        val whole = rounded.setScale(0, RoundingMode.DOWN)
        return DecimalFormat("#,##0", DecimalFormatSymbols(Locale.US)).format(whole) to
            "0." + rounded.subtract(whole).movePointRight(2).abs().toPlainString().padStart(2, '0')
    }
}

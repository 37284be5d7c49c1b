package ranges

/**
 * Ints from first towards last by step. last is the last value actually reached, so
 * IntProgression(1, 10, 4) holds 1, 5, 9 and has last 9.
 */
open class IntProgression(start: Int, endInclusive: Int, val step: Int) {

    init {
        if (step == 0) throw IllegalArgumentException("Step must be non-zero.")
    }

    val first: Int = start

    val last: Int = lastElement(start, endInclusive, step)

    open fun isEmpty(): Boolean = if (step > 0) first > last else first < last

    companion object {
        fun fromClosedRange(rangeStart: Int, rangeEnd: Int, step: Int): IntProgression =
            IntProgression(rangeStart, rangeEnd, step)
    }
}

private fun mod(a: Long, b: Long): Long = ((a % b) + b) % b

// Worked in Long so that wide ranges and large steps do not overflow.
private fun lastElement(start: Int, end: Int, step: Int): Int {
    val s = step.toLong()
    return when {
        step > 0 && start < end -> (end - mod(mod(end.toLong(), s) - mod(start.toLong(), s), s)).toInt()
        step < 0 && start > end -> (end + mod(mod(start.toLong(), -s) - mod(end.toLong(), -s), -s)).toInt()
        else -> end
    }
}

fun checkStepIsPositive(isPositive: Boolean, step: Number) {
    if (!isPositive) throw IllegalArgumentException("Step must be positive, was: $step.")
}

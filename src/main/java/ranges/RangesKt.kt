/*
 * Extension helpers that clamp Int and Long values, and that build Int progressions and ranges
 * through downTo, until and step.
 */
package ranges

fun Int.coerceAtMost(maximumValue: Int): Int {
    return if (this <= maximumValue) this else maximumValue
}

fun Int.coerceAtLeast(minimumValue: Int): Int {
    return if (this >= minimumValue) this else minimumValue
}

fun Long.coerceAtLeast(minimumValue: Long): Long {
    return if (this >= minimumValue) this else minimumValue
}

fun Long.coerceAtMost(maximumValue: Long): Long {
    return if (this <= maximumValue) this else maximumValue
}

fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    // Bounds are checked before clamping. For example, 5.coerceIn(0, 3) gives 3 and -2.coerceIn(0,
    // 3) gives 0.
    if (minimumValue > maximumValue) throw IllegalArgumentException(
        "Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue."
    )

    return when {
        this < minimumValue -> minimumValue
        this > maximumValue -> maximumValue
        else -> this
    }
}

infix fun Int.downTo(to: Int): IntProgression {
    // Counts down by one, so 5 downTo 2 covers 5, 4, 3, 2.
    return IntProgression.fromClosedRange(this, to, -1)
}

/**
 * For example, 0 until 3 is 0..2. Computing to - 1 at Int.MIN_VALUE would wrap to Int.MAX_VALUE,
 * so that case returns EMPTY.
 */
infix fun Int.until(to: Int): IntRange {
    // Nothing lies below Int.MIN_VALUE, so such a range is empty.
    return if (to <= Int.MIN_VALUE) IntRange.EMPTY else IntRange(this, to - 1)
}

infix fun IntProgression.step(step: Int): IntProgression {
    checkStepIsPositive(step > 0, step)
    // Only the step size changes and the direction sign is kept. For example, (10 downTo 1) step 3
    // rebuilds the progression from 10 to 1 with step -3.
    return IntProgression.fromClosedRange(first, last, if (this.step > 0) step else -step)
}

/*
 * Closed Int range built on IntProgression with step 1. It adds membership, emptiness when first
 * exceeds last, and equality under which all empty ranges are equal.
 */
package ranges

class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {

    companion object {
        val EMPTY: IntRange = IntRange(1, 0)
    }

    val start: Int
        get() = first

    val endInclusive: Int
        get() = last

    operator fun contains(value: Int): Boolean {
        return first <= value && value <= last
    }

    override fun isEmpty(): Boolean {
        return first > last
    }

    override fun equals(other: Any?): Boolean {
        if (other is IntRange) {
            return isEmpty() && other.isEmpty() || first == other.first && last == other.last
        }
        return false
    }

    override fun hashCode(): Int {
        // Every empty range hashes to -1 to match equals. A non-empty 2..5 hashes to 31*2+5 = 67.
        return if (isEmpty()) -1 else (31 * first + last)
    }

    override fun toString(): String {
        return "$first..$last"
    }

}

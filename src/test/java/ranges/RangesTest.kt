/*
 * Checks Kotlin's IntRange and progression rules: bounds, empty-range equality, coerceIn, and how
 * step trims the last element.
 */
package ranges

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RangesTest {

    @Test
    fun rangesAndProgressionsFollowTheirComments() {
        val range = IntRange(3, 7)
        assertTrue(3 in range && 7 in range)
        assertFalse(8 in range || 2 in range)
        // Every empty range equals every other, whatever its bounds.
        assertEquals(IntRange.EMPTY, IntRange(10, 2))
        assertEquals(IntRange(10, 2).hashCode(), IntRange.EMPTY.hashCode())
        // Here until cannot subtract one from Int.MIN_VALUE, so it returns the empty range.
        assertEquals(IntRange.EMPTY, 5 until Int.MIN_VALUE)
        assertEquals(IntRange(1, 4), 1 until 5)

        assertEquals(5, 9.coerceIn(1, 5))
        // coerceIn requires the minimum to be no greater than the maximum, so swapped bounds throw
        // instead of clamping.
        assertThrows(IllegalArgumentException::class.java) { 3.coerceIn(5, 1) }

        val down = 10 downTo 1 step 3
        // The progression visits 10, 7, 4 and 1, and its step is stored as -3.
        assertEquals(listOf(10, 1, -3), listOf(down.first, down.last, down.step))
        assertTrue((1 downTo 5).isEmpty())
        val up = IntRange(1, 10) step 4
        // The progression visits 1, 5 and 9; 13 would pass 10, so last is trimmed to 9.
        assertEquals(listOf(1, 9, 4), listOf(up.first, up.last, up.step))
        assertThrows(IllegalArgumentException::class.java) { IntRange(1, 10) step 0 }
    }
}

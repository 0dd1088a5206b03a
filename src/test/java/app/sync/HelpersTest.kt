/*
 * Tests the app.sync helpers: binary searches bounded to a prefix, back-off waits measured in
 * runTest's virtual time, and a runner that refreshes once through the scheduler it is given.
 */
package app.sync

import app.util.ArrayUtils
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun binarySearchesFindValuesAndInsertionPointsInThePrefix() {
        val ints = intArrayOf(2, 4, 6, 99)
        // Only the first 3 entries count: 4 sits at index 1, 5 would go at index 2 and gives
        // -(2)-1 = -3, and 99, though stored at index 3, gives -(3)-1 = -4.
        assertEquals(1, ArrayUtils.binarySearchInt(3, 4, ints))
        assertEquals(-3, ArrayUtils.binarySearchInt(3, 5, ints))
        assertEquals(-4, ArrayUtils.binarySearchInt(3, 99, ints))
        val longs = longArrayOf(10, 20, 30)
        assertEquals(2, ArrayUtils.binarySearchLong(longs, 3, 30))
        assertEquals(-1, ArrayUtils.binarySearchLong(longs, 3, 5))
    }

    @Test
    fun backOffWaitsPerAttemptUpToTheCap() = runTest {
        val checker = UnfinishedWorkChecker()
        assertTrue(checker.check(IllegalStateException("database locked"), 3))
        // runTest skips delays but advances currentTime, so 90 000 ms is attempt 3's wait; attempt
        // 1 000 then adds exactly the one-hour cap.
        assertEquals(90_000L, currentTime)
        assertTrue(checker.check(IllegalStateException("database locked"), 1_000))
        assertEquals(90_000L + WorkConstants.MAX_DELAY_MILLIS, currentTime)
    }

    @Test
    fun runnerRefreshesThroughItsScheduler() = runTest {
        var refreshes = 0
        DelayedRefreshRunner(object : RefreshScheduler {
            override suspend fun refresh() {
                refreshes++
            }
        }).run()
        assertEquals(1, refreshes)
    }
}

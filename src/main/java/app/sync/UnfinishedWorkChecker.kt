/*
 * Logs a failed unfinished-work check, suspends for a back-off delay, then always returns true so
 * the caller tries again.
 */
package app.sync

import androidx.work.Logger
import kotlinx.coroutines.delay

public class UnfinishedWorkChecker() {
    /**
     * If we failed to check for unfinished work, wait before trying again. The delay grows
     * with the attempt count, up to WorkConstants.MAX_DELAY_MILLIS.
     */
    public suspend fun check(t: Throwable, runAttemptCount: Long): Boolean {
        Logger.get().error(WorkConstants.TAG, "Cannot check for unfinished work", t)
        // Linear back-off: attempt 3 waits 90000 ms unless the cap is lower, and attempt 0 gives
        // no wait.
        val nextScheduleTimeDelayInMillis = minOf(
            30000 * runAttemptCount,
            WorkConstants.MAX_DELAY_MILLIS
        )
        delay(nextScheduleTimeDelayInMillis)
        return true
    }
}

/*
 * Wraps a RefreshScheduler so callers trigger its refresh as one suspending call.
 */
package app.sync

public class DelayedRefreshRunner(private val scheduler: RefreshScheduler) {
    public suspend fun run() = scheduler.refresh()
}

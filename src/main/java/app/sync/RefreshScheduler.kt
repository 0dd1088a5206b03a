/*
 * What DelayedRefreshRunner runs; its caller hands in the scheduler.
 */
package app.sync

public interface RefreshScheduler {
    public suspend fun refresh()
}

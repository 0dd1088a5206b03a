/*
 * Constants of the app.sync helpers: the log tag and the cap on UnfinishedWorkChecker's back-off.
 */
package app.sync

public object WorkConstants {
    public const val TAG: String = "DalrirenSync"

    public const val MAX_DELAY_MILLIS: Long = 60 * 60 * 1000L
}

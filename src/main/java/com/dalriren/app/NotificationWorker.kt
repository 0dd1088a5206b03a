/*
 * Runs a notification sync as a WorkManager coroutine job and posts each payload it delivers as a
 * system notification. doWork builds a NotificationSyncJob with a stop check and a posting
 * callback, and returns whatever the job returns. The companion's showNotification reads id,
 * title, body and url from the JSON payload. It then builds a tap intent to MainActivity and posts
 * it on the storefront_updates channel.
 */
package com.dalriren.app

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.WorkerParameters

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import app.main.NotificationSyncJob

import org.json.JSONObject

public class NotificationWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    /**
     * The whole sync runs on Dispatchers.IO, and its Result becomes the worker's outcome.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // The job reads isStopped through isCancelled, and each payload it hands back is posted
        // with this worker's context.
        val sync = NotificationSyncJob(
            applicationContext,
            { isStopped },
            { audience, notification ->
                showNotification(this@NotificationWorker, audience, notification)
            },
        )

        return@withContext sync()
    }

    public companion object {
        @JvmField
        public val audiences: List<String> = listOf("customer", "vendor")

        /**
         * Any connected network satisfies this, and it applies only once attached to a work
         * request.
         */
        @JvmField
        public val constraints: Constraints =
            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        public fun showNotification(
            worker: NotificationWorker,
            audience: String,
            payload: JSONObject,
        ) {
            val context = worker.applicationContext
            val notificationManager =
                NotificationManagerCompat.from(context)
            notificationManager.createNotificationChannel(
                NotificationChannelCompat.Builder("storefront_updates", NotificationManagerCompat.IMPORTANCE_DEFAULT)
                    .setName(context.getString(R.string.channel_name)).build(),
            )

            // The runtime permission exists only from API 33, so older versions allow posting
            // without a check.
            val canPostNotifications =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS,
                    ) == PackageManager.PERMISSION_GRANTED
                } else {
                    true
                }

            if (!canPostNotifications) {
                return
            }

            // A missing id becomes 0, and toInt() keeps only the low 32 bits, so payloads with the
            // same result replace each other's notification and PendingIntent.
            val notificationId = payload.optLong("id")
            val title = payload.optString("title").ifBlank { context.getString(R.string.app_name) }
            // isNull covers both a missing key and JSON null, which optString would turn into the
            // text "null".
            val body = if (payload.isNull("body")) "" else payload.optString("body")
            val targetUrl =
                if (payload.isNull("url")) {
                    null
                } else {
                    payload.optString("url")
                }

            val launchIntent =
                Intent(context, MainActivity::class.java).apply {
                    action = Intent.ACTION_VIEW
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    // Without a url, vendors land on /vendor and any other audience lands on /.
                    putExtra(
                        "url",
                        targetUrl ?: (if (audience == "vendor") "/vendor" else "/"),
                    )
                    putExtra("notification_id", notificationId)
                    putExtra("audience", audience)
                }

            // FLAG_UPDATE_CURRENT makes a reused request code carry these new extras, and
            // FLAG_IMMUTABLE is required from API 31.
            val pendingIntent =
                PendingIntent.getActivity(
                    context,
                    notificationId.toInt(),
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )

            // The collapsed text is cut to 5120 characters, so a 6000-character body shows its
            // first 5120 there while the expanded BigTextStyle gets all of it.
            val notification =
                NotificationCompat.Builder(context, "storefront_updates")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(body.let { if (it.length > 5120) it.subSequence(0, 5120) else it })
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setColor(context.getColor(R.color.brand_primary))
                    .setContentIntent(pendingIntent)
                    .build()

            // Catching here keeps the exception from propagating through the showNotification
            // callback into the sync job.
            try {
                notificationManager.notify(notificationId.toInt(), notification)
            } catch (e: SecurityException) {
                // The notification is dropped if posting is not permitted.
            }
        }
    }
}

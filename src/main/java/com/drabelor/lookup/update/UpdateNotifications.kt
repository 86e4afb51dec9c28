/*
 * Posts the update notifications, either a new version being available or a permission prompt,
 * both opening MainActivity at the Settings About section. Each call skips posting when
 * notifications are disabled and registers the channel first. Every call uses the same
 * notification ID, so a later notification replaces an earlier one.
 */
package com.drabelor.lookup.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.drabelor.lookup.R
import com.drabelor.lookup.ui.MainActivity

object UpdateNotifications {

  fun showAvailable(context: Context, update: AvailableUpdate) {
    show(
      context,
      context.getString(R.string.update_notification_title),
      context.getString(R.string.update_notification_text, update.versionName),
    )
  }

  fun showPermission(context: Context) {
    show(
      context,
      context.getString(R.string.update_notification_title),
      context.getString(R.string.update_permission_notification),
    )
  }

  private fun show(context: Context, title: String, text: String) {
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
    // The channel must exist before notify on Android 8 and later, and creating an existing
    // channel again does no harm.
    createChannel(context)
    val intent = Intent(context, MainActivity::class.java)
      .putExtra("com.drabelor.lookup.TAB", "Settings")
      .putExtra("com.drabelor.lookup.SETTINGS_SECTION", "About")
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // Request code ID with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras are refreshed
    // on each post.
    val pending = PendingIntent.getActivity(
      context,
      ID,
      intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val notification = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_tile_lookup)
      .setContentTitle(title)
      .setContentText(text)
      .setStyle(NotificationCompat.BigTextStyle().bigText(text))
      .setAutoCancel(true)
      .setContentIntent(pending)
      .build()
    // Failures from notify are swallowed, such as a SecurityException when the post-notifications
    // permission is missing.
    runCatching { NotificationManagerCompat.from(context).notify(ID, notification) }
  }

  private fun createChannel(context: Context) {
    NotificationManagerCompat.from(context).createNotificationChannel(
      NotificationChannelCompat.Builder(
        CHANNEL_ID,
        NotificationManagerCompat.IMPORTANCE_DEFAULT,
      ).setName(context.getString(R.string.update_notification_channel)).build(),
    )
  }

  private const val CHANNEL_ID = "updates"
  private const val ID = 3
}

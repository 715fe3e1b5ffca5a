/*
 * Builds and posts the notification for a money SMS that SmsReceiver has passed through SmsFilter.
 * show checks the Android 13+ posting permission, makes sure the channel exists in the current
 * language, then attaches a PendingIntent to MainActivity carrying the SMS body under EXTRA_TEXT
 * and the notification id. SmsCapturePlugin.deliver reads both back, removes the text and cancels
 * the notification by that id.
 */
package com.dalritor.takakori;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

// Posts the notification for a captured money SMS. Its content is the full SMS
// body; tapping it opens MainActivity with the text attached.
final class TxnNotifier {
  static final String CHANNEL = "transactions";
  /**
   * Key shared with SmsCapturePlugin.deliver, which reads this extra and removes it.
   */
  static final String EXTRA_TEXT = "com.dalritor.takakori.SMS_TEXT";

  private TxnNotifier() {}

  /** Safe to call repeatedly. */
  static void ensureChannel(Context c) {
    // Notification channels exist only from API 26; earlier versions post without one.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    boolean bn = SmsCapturePlugin.isBangla(c);
    // Re-creating an existing channel id updates its name and description, so a language change
    // shows up on the next call.
    NotificationChannel ch = new NotificationChannel(
      CHANNEL,
      bn ? "লেনদেনের মেসেজ" : "Transaction messages",
      NotificationManager.IMPORTANCE_DEFAULT
    );
    ch.setDescription(bn
      ? "বিকাশ, নগদ, ব্যাংকের মেসেজ থেকে লেনদেন তৈরি"
      : "Create transactions from bKash, Nagad and bank messages");
    ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(ch);
  }

  static void show(Context c, String sender, String body) {
    // Without the permission the message is dropped here; the receiver does nothing else with it,
    // so only readInbox can still find it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    ensureChannel(c);
    boolean bn = SmsCapturePlugin.isBangla(c);
    // Low 31 bits of the clock keep the id non-negative; two posts in the same millisecond would
    // share an id and replace each other.
    int id = (int) (System.currentTimeMillis() & 0x7fffffff);

    // Reuse the running activity instead of stacking a new one.
    Intent open = new Intent(c, MainActivity.class)
      .setAction("com.dalritor.takakori.CREATE_TXN." + id) // keep extras alive
      .putExtra(EXTRA_TEXT, body)
      .putExtra("notificationId", id)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The per-id request code and action keep each PendingIntent separate, so FLAG_UPDATE_CURRENT
    // cannot overwrite an earlier notification's text.
    PendingIntent contentIntent = PendingIntent.getActivity(
      c, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // For a body like "Tk 500 received" the title becomes "New transaction · Tk 500"; with no
    // amount match the hint is empty and no suffix is added.
    String hint = SmsFilter.amountHint(body);
    String title = (bn ? "নতুন লেনদেন" : "New transaction") + (hint.isEmpty() ? "" : " · " + hint);
    String who = sender != null ? sender + ": " : "";

    NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_takakori)
      .setContentTitle(title)
      .setContentText(who + body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(who + body))
      .setContentIntent(contentIntent)
      .setAutoCancel(true)
      .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      // On a secure lock screen only this public version shows; the full body
      // waits for an unlock.
      .setPublicVersion(new NotificationCompat.Builder(c, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_takakori)
        .setContentTitle(bn
          ? "\u099f\u09be\u0995\u09be\u0995\u09a1\u09bc\u09bf: \u09a8\u09a4\u09c1\u09a8 \u09b2\u09c7\u09a8\u09a6\u09c7\u09a8"
          : "Takakori: new transaction")
        .build())
      .addAction(0, bn ? "➕ লেনদেন তৈরি করুন" : "➕ Create transaction", contentIntent);

    try {
      NotificationManagerCompat.from(c).notify(id, b.build());
    } catch (SecurityException ignored) {
      // Revoked between the check and the post.
    }
  }
}

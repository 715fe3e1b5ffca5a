package com.dalritor.takakori;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

// SMS capture — bank/mobile-money alerts become transactions. OPT-IN.
//
// Off by default; only turns on once the user grants the SMS permissions
// through enable().
//
// Messages reach the app two ways: readInbox() lists recent money messages from
// the inbox, and SmsReceiver catches new ones as they arrive and posts a
// notification (TxnNotifier) whose tap delivers the text here.
@CapacitorPlugin(
  name = "SmsCapture",
  permissions = {
    @Permission(alias = "sms", strings = {
      Manifest.permission.RECEIVE_SMS,
      Manifest.permission.READ_SMS
    }),
    @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
  }
)
public class SmsCapturePlugin extends Plugin {
  // One private prefs file holds every flag; SmsReceiver and TxnNotifier read it through these
  // static helpers.
  private static final String PREFS = "takakori_sms";
  private static final String KEY_ON = "enabled";
  private static final String KEY_LANG = "lang";
  private static final String KEY_PRO = "pro"; // post the "new transaction" notification — Pro

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static boolean isEnabled(Context c) {
    return prefs(c).getBoolean(KEY_ON, false);
  }

  /** The receiver posts the "new transaction" notification only for Pro users. */
  static boolean notifyOnArrival(Context c) {
    // Defaults to true, so arrival notifications post until setPro stores false.
    return prefs(c).getBoolean(KEY_PRO, true);
  }

  /** Notifications follow the app language. */
  static boolean isBangla(Context c) {
    // Any value but "en", unset included, counts as Bangla.
    return !"en".equals(prefs(c).getString(KEY_LANG, "bn"));
  }

  // A notification posts an intent straight at MainActivity. Cold, that intent
  // is the one that launched us — load() reads that. Warm it arrives at onNewIntent.
  @Override
  public void load() {
    deliver(getActivity().getIntent());
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    deliver(intent);
  }

  private void deliver(Intent intent) {
    if (intent == null) return;
    String text = intent.getStringExtra(TxnNotifier.EXTRA_TEXT);
    // Ordinary launches carry no extra and are ignored.
    if (text == null) return;

    // Consume it: an Activity intent sticks around after launch, and a re-launch
    // would otherwise re-deliver the same SMS.
    intent.removeExtra(TxnNotifier.EXTRA_TEXT);
    // 0 means no notification id was attached, so nothing is cancelled.
    int id = intent.getIntExtra("notificationId", 0);
    if (id != 0) {
      NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) nm.cancel(id);
    }

    JSObject data = new JSObject();
    data.put("text", text);
    // Retained: the listener can attach a beat after the intent landed.
    notifyListeners("smsText", data, true);
  }

  private boolean notificationsOk() {
    // Below API 33 posting needs no runtime grant and counts as allowed.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
      || getPermissionState("notifications") == PermissionState.GRANTED;
  }

  private JSObject statusObj() {
    JSObject o = new JSObject();
    o.put("available", true); // Android always has an SMS inbox
    o.put("enabled", isEnabled(getContext()));
    o.put("sms", getPermissionState("sms") == PermissionState.GRANTED);
    o.put("notifications", notificationsOk());
    return o;
  }

  @PluginMethod
  public void status(PluginCall call) {
    call.resolve(statusObj());
  }

  @PluginMethod
  public void setLang(PluginCall call) {
    String lang = call.getString("lang", "bn");
    // Only "en" or "bn" is ever stored; any other value becomes "bn".
    prefs(getContext()).edit().putString(KEY_LANG, "en".equals(lang) ? "en" : "bn").apply();
    call.resolve();
  }

  @PluginMethod
  public void setPro(PluginCall call) {
    // A missing "pro" means true. Boolean.TRUE.equals keeps a null from unboxing.
    prefs(getContext()).edit().putBoolean(KEY_PRO, Boolean.TRUE.equals(call.getBoolean("pro", true))).apply();
    call.resolve();
  }

  @PluginMethod
  public void enable(PluginCall call) {
    // Language first: the notification channel created next is named in it.
    String lang = call.getString("lang", "bn");
    prefs(getContext()).edit().putString(KEY_LANG, "en".equals(lang) ? "en" : "bn").apply();
    if (getPermissionState("sms") != PermissionState.GRANTED) {
      // Capacitor routes the answer to smsPermsDone by name, so renaming that method breaks the
      // flow.
      requestPermissionForAlias("sms", call, "smsPermsDone");
    } else {
      smsPermsDone(call);
    }
  }

  @PermissionCallback
  private void smsPermsDone(PluginCall call) {
    // A refusal stores capture as off and resolves rather than rejects, with "sms" false in the
    // status.
    if (getPermissionState("sms") != PermissionState.GRANTED) {
      prefs(getContext()).edit().putBoolean(KEY_ON, false).apply();
      call.resolve(statusObj());
      return;
    }
    // Capture is on once SMS is granted, even if notifications are refused next.
    prefs(getContext()).edit().putBoolean(KEY_ON, true).apply();
    TxnNotifier.ensureChannel(getContext());
    // Posting is not on by default (Android 13+), so ask here.
    if (!notificationsOk()) {
      requestPermissionForAlias("notifications", call, "notifPermsDone");
    } else {
      call.resolve(statusObj());
    }
  }

  @PermissionCallback
  private void notifPermsDone(PluginCall call) {
    // Either answer resolves: the status reports whether notifications are allowed.
    call.resolve(statusObj());
  }

  @PluginMethod
  public void readInbox(PluginCall call) {
    // Both the stored opt-in and a live grant are needed; the grant can be withdrawn in settings
    // while the flag stays on.
    if (!isEnabled(getContext()) || getPermissionState("sms") != PermissionState.GRANTED) {
      call.reject("SMS capture is off");
      return;
    }
    // Default window is 90 days: 90*24*60*60*1000 = 7,776,000,000 ms, which only fits because of
    // the long literal.
    long since = call.getLong("since", System.currentTimeMillis() - 90L * 24 * 60 * 60 * 1000);
    // Clamped to 1..1000, so 0 becomes 1 and 5000 becomes 1000.
    int limit = Math.max(1, Math.min(call.getInt("limit", 500), 1000));

    JSArray messages = new JSArray();
    Uri uri = Telephony.Sms.Inbox.CONTENT_URI;
    String[] cols = {
      Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE
    };
    try (Cursor c = getContext().getContentResolver().query(
        uri, cols, Telephony.Sms.DATE + " > ?", new String[] { String.valueOf(since) },
        Telephony.Sms.DATE + " DESC")) {
      int scanned = 0;
      // Newest first. Stops at limit matches or after 5000 rows, whichever comes first; a null
      // cursor gives an empty list.
      while (c != null && c.moveToNext() && messages.length() < limit && scanned < 5000) {
        scanned++;
        // Column indexes follow cols: 0 id, 1 address, 2 body, 3 date.
        String sender = c.getString(1);
        String body = c.getString(2);
        if (!SmsFilter.isMoneyMessage(sender, body)) continue;
        JSObject m = new JSObject();
        m.put("id", String.valueOf(c.getLong(0)));
        m.put("sender", sender);
        m.put("text", body);
        m.put("at", c.getLong(3));
        messages.put(m);
      }
    } catch (SecurityException e) {
      call.reject("No SMS permission");
      return;
    }
    JSObject out = new JSObject();
    out.put("messages", messages);
    call.resolve(out);
  }

  @PluginMethod
  public void disable(PluginCall call) {
    // Stops the live receiver.
    prefs(getContext()).edit().putBoolean(KEY_ON, false).apply();
    // Permissions stay granted; only the flag changes, and readInbox rejects from now on.
    call.resolve(statusObj());
  }
}

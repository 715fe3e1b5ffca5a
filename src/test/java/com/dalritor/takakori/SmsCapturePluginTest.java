/*
 * Tests the SmsCapture plugin: its status, the enable flow through the permission dialogs, reading
 * money messages from the inbox, notifications for arriving money SMS, and passing a tapped
 * notification's text to the web listener. The inbox is the SmsProvider stub, registered for the
 * "sms" authority before each test. Incoming messages are simulated by broadcasting SMS_RECEIVED
 * with PDUs built by hand. answer replays a permission dialog by reading the request intent the
 * activity started.
 */
package com.dalritor.takakori;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.RECEIVE_SMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Telephony;

import com.android.providers.telephony.SmsProvider;
import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class SmsCapturePluginTest extends AppTest {
  /**
   * Extra keys of Android's permission-request intent; answer reads the asked names from it and
   * returns names and results under these keys.
   */
  private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
  private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
  /**
   * 59 characters. It is stored whole in the inbox and split at character 30 into two PDUs when it
   * arrives, so part one ends mid-number after "from 01711". Its amount hint is Tk 1,500.
   */
  private static final String BODY = "Cash In Tk 1,500.00 from 01711223344 successful. TrxID 9ABC";

  @Before
  public void inbox() {
    // Registers the stub inbox for the "sms" authority, so inserts and queries on
    // Telephony.Sms.Inbox.CONTENT_URI reach it.
    Robolectric.setupContentProvider(SmsProvider.class, "sms");
  }

  private static JSObject data(String key, Object value) {
    return new JSObject().put(key, value);
  }

  /** Plays the user's answer to the permission dialog, which must ask for this permission. */
  private void answer(String permission, boolean grant) {
    Intent asked = waitFor(() -> shadowOf(activity).getNextStartedActivityForResult()).intent;
    String[] names = asked.getStringArrayExtra(PERMISSION_NAMES);
    assertTrue(Arrays.asList(names).contains(permission));
    // Granting in the shadow application lets later permission checks pass. The result array marks
    // every asked name granted or every one denied.
    if (grant) shadowOf(activity.getApplication()).grantPermissions(names);
    int[] results = new int[names.length];
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // The result code is OK even on refusal, because the refusal is carried in the results array.
    shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
      new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results));
  }

  private void enableGranted() throws Exception {
    launch(null);
    // With all three permissions granted ahead, enable can answer without showing a dialog.
    shadowOf(activity.getApplication()).grantPermissions(RECEIVE_SMS, READ_SMS, POST_NOTIFICATIONS);
    assertTrue(call("SmsCapture", "enable", new JSObject()).getBoolean("enabled"));
  }

  /** An SMS-DELIVER PDU from a numeric sender with a UCS-2 body. */
  private static byte[] pdu(String sender, String body) {
    ByteArrayOutputStream p = new ByteArrayOutputStream();
    p.write(0); // no service centre
    p.write(0x04); // SMS-DELIVER
    // The address length counts digits, not bytes. 0x81 is the type-of-address byte: unknown
    // number type, ISDN numbering plan.
    p.write(sender.length());
    p.write(0x81);
    // Digits are packed as swapped semi-octets padded with F. For example, "16247" becomes
    // "16247F" and is written as 0x61, 0x42, 0xF7.
    String digits = sender.length() % 2 == 1 ? sender + "F" : sender;
    for (int i = 0; i < digits.length(); i += 2) {
      p.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
    }
    p.write(0); // protocol
    p.write(0x08); // UCS-2
    p.writeBytes(new byte[] { 0x62, 0x21, 0x61, 0x41, 0, 0, 0 }); // time stamp
    byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
    // The user-data length for UCS-2 counts bytes: the 30-character part gives 60 and the
    // 29-character rest gives 58.
    p.write(text.length);
    p.writeBytes(text);
    return p.toByteArray();
  }

  /** A money SMS in two parts arrives as Android broadcasts it; returns the notifications posted. */
  private List<Notification> smsArrives() {
    Context app = RuntimeEnvironment.getApplication();
    // Both parts come in one broadcast, as a multipart message does; the notification text expects
    // them joined back into BODY.
    app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
      .putExtra("pdus", new Object[] { pdu("16247", BODY.substring(0, 30)), pdu("16247", BODY.substring(30)) })
      .putExtra("format", "3gpp"));
    shadowOf(android.os.Looper.getMainLooper()).idle();
    // The shadow returns every notification posted so far in the test, not only the new ones.
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  @Test
  public void enableAsksSmsThenNotifications() throws Exception {
    launch(null);
    JSObject before = call("SmsCapture", "status", new JSObject());
    assertTrue(before.getBoolean("available"));
    // On a fresh start the feature is available, but nothing is granted or enabled.
    assertFalse(before.getBoolean("enabled") || before.getBoolean("sms") || before.getBoolean("notifications"));

    List<JSObject> answers = send("SmsCapture", "enable", data("lang", "en"));
    // Order matters: the SMS permission dialog comes first and the notification dialog second, and
    // each answer waits for its own dialog.
    answer(RECEIVE_SMS, true);
    answer(POST_NOTIFICATIONS, true);
    JSObject on = waitFor(() -> answers.isEmpty() ? null : answers.get(0));
    assertTrue(on.getBoolean("enabled") && on.getBoolean("sms") && on.getBoolean("notifications"));
    // status afterwards must match enable's answer exactly.
    assertEquals(on.toString(), call("SmsCapture", "status", new JSObject()).toString());
  }

  @Test
  public void enableRefusedStaysOff() throws Exception {
    launch(null);
    List<JSObject> answers = send("SmsCapture", "enable", new JSObject());
    // Only the first dialog, asking for READ_SMS, is answered; refusing it alone must end the call
    // with capture off.
    answer(READ_SMS, false);
    JSObject off = waitFor(() -> answers.isEmpty() ? null : answers.get(0));
    assertFalse(off.getBoolean("enabled") || off.getBoolean("sms"));
  }

  @Test
  public void readInboxListsMoneyMessagesNewestFirst() throws Exception {
    enableGranted();
    long now = System.currentTimeMillis(), hour = 3_600_000L;
    // Only rows 0 and 1 should be listed. The OTP row holds a secret, the personal number is no
    // service sender, and the DBBL row is 30 days old, before since. Newest first puts BODY (one
    // hour ago) ahead of row 0 (two hours ago).
    Object[][] inbox = {
      { "bKash", "Payment of Tk 300 to Daraz successful. Balance Tk 1,200", now - 2 * hour },
      { "bKash", BODY, now - hour },
      { "bKash", "Your OTP is 482913 for payment of Tk 500", now },
      { "+8801711223344", "I sent Tk 200 to you, received?", now },
      { "DBBL", "Your account is credited with BDT 9,000", now - 30 * 24 * hour },
    };
    for (Object[] m : inbox) {
      ContentValues v = new ContentValues();
      v.put("address", (String) m[0]);
      v.put("body", (String) m[1]);
      v.put("date", (Long) m[2]);
      activity.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, v);
    }
    JSObject since = data("since", now - 10 * 24 * hour);
    JSONArray messages = call("SmsCapture", "readInbox", since).getJSONArray("messages");
    assertEquals(2, messages.length());
    assertEquals(BODY, messages.getJSONObject(0).getString("text"));
    assertEquals("bKash", messages.getJSONObject(0).getString("sender"));
    assertEquals(now - hour, messages.getJSONObject(0).getLong("at"));
    assertEquals(inbox[0][1], messages.getJSONObject(1).getString("text"));

    // put changes and returns the same object, so this call sends since plus limit 1. The limit
    // keeps the newest match.
    JSONArray limited = call("SmsCapture", "readInbox", since.put("limit", 1)).getJSONArray("messages");
    assertEquals(1, limited.length());
    assertEquals(BODY, limited.getJSONObject(0).getString("text"));

    assertFalse(call("SmsCapture", "disable", new JSObject()).getBoolean("enabled"));
    // Once disabled, readInbox rejects instead of reading.
    assertEquals("SMS capture is off", call("SmsCapture", "readInbox", new JSObject()).getString("error"));
  }

  @Test
  public void arrivingMoneySmsPostsOneNotification() throws Exception {
    enableGranted();
    Notification bn = smsArrives().get(0);
    // The first notification, posted before setLang, has a Bengali title, so Bengali is the
    // default language.
    assertEquals("নতুন লেনদেন · Tk 1,500", bn.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("16247: " + BODY, bn.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    call("SmsCapture", "setLang", data("lang", "en"));
    List<Notification> posted = smsArrives();
    // Two in total: the earlier one plus exactly one new notification in English.
    assertEquals(2, posted.size());
    assertTrue(posted.stream().anyMatch(
      n -> "New transaction · Tk 1,500".equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())));

    call("SmsCapture", "setPro", data("pro", false));
    // With pro off, no notification is posted: the total stays at 2.
    assertEquals(2, smsArrives().size());
  }

  @Test
  public void tapDeliversTextColdAndWarm() throws Exception {
    enableGranted();
    // The Intent saved in the notification's PendingIntent, that is, what a tap would launch.
    Intent tap = shadowOf(smsArrives().get(0).contentIntent).getSavedIntent();
    // The activity is destroyed first, so the tap makes a cold start.
    controller.pause().stop().destroy();
    launch(tap);
    // The listener subscribes after launch yet still gets the text, so the plugin keeps the
    // cold-start text until someone listens. The tapped notification is cancelled.
    List<JSObject> heard = send("SmsCapture", "addListener", data("eventName", "smsText"));
    assertEquals(BODY, waitFor(() -> heard.isEmpty() ? null : heard.get(0)).getString("text"));
    NotificationManager nm = activity.getSystemService(NotificationManager.class);
    assertEquals(0, shadowOf(nm).size());

    tap = shadowOf(smsArrives().get(0).contentIntent).getSavedIntent();
    // Warm path: the tap reaches the running activity as a new intent, and the same listener gets
    // a second event.
    controller.newIntent(tap);
    assertEquals(BODY, waitFor(() -> heard.size() < 2 ? null : heard.get(1)).getString("text"));
    assertEquals(0, shadowOf(nm).size());
  }
}

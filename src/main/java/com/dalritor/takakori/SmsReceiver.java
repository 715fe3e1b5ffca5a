package com.dalritor.takakori;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

// Live capture: a money SMS that arrives is announced by a TxnNotifier post,
// whose tap hands the text to the app.
public class SmsReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // Every other broadcast is ignored.
    if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
    if (!SmsCapturePlugin.isEnabled(context)) return;
    // The arrival notification is Pro.
    if (!SmsCapturePlugin.notifyOnArrival(context)) return;

    // A long SMS arrives in several parts. Their bodies are joined in order, and the sender is
    // taken from the first.
    SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
    if (parts == null || parts.length == 0) return;
    String sender = parts[0].getDisplayOriginatingAddress();
    StringBuilder body = new StringBuilder();
    for (SmsMessage p : parts) if (p != null && p.getDisplayMessageBody() != null) body.append(p.getDisplayMessageBody());
    String text = body.toString();

    // The same filter as readInbox, so live and inbox capture accept the same messages.
    if (!SmsFilter.isMoneyMessage(sender, text)) return;

    TxnNotifier.show(context, sender, text);
  }
}

package com.dalritor.takakori;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Decides whether an SMS is a money event worth a transaction draft, by
// keyword matching: a currency amount plus a transaction word, from a service
// sender, with no one-time code or credential in it.
final class SmsFilter {
  // Currency markers that precede or follow an amount.
  private static final Pattern MONEY = Pattern.compile(
    "(?:tk\\.?|bdt|৳|taka|টাকা|usd|us\\$|\\$|eur|€|gbp|£|cad|aud|sgd|myr|aed|sar|qar|inr)"
      + "\\s*:?\\s*[0-9০-৯][0-9০-৯,]*"
      + "|[0-9০-৯][0-9০-৯,]*(?:\\.[0-9০-৯]{1,2})?\\s*"
      + "(?:tk\\.?|bdt|৳|taka|টাকা|usd|eur|gbp|cad|aud|sgd|myr|aed|sar|qar|inr)\\b",
    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
  );

  /**
   * Plain substrings without word boundaries: "credit" also hits "credited", and "bill" hits
   * "billing".
   */
  private static final Pattern TXN = Pattern.compile(
    "trxid|txnid|txn id|transaction|debited|credited|debit|credit|received|sent"
      + "|send money|cash ?out|cash ?in|payment|paid|purchase|spent|charged|deposit"
      + "|withdraw|transfer|balance|bill|recharge|refund"
      + "|জমা|উত্তোলন|পাঠানো|গ্রহণ|পেমেন্ট|ক্যাশ ?আউট|ক্যাশ ?ইন|লেনদেন",
    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
  );

  // One-time codes and credentials are never captured.
  private static final Pattern SECRET = Pattern.compile(
    "\\botp\\b|one[- ]time|verification code|verify code|security code"
      + "|\\bpin\\b|password|passcode|ওটিপি|পিন|ভেরিফিকেশন",
    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
  );

  // Service senders are alphanumeric ("bKash", "DBBL"); a sender that is only
  // a phone number is treated as a person.
  private static final Pattern PERSONAL_NUMBER = Pattern.compile("^\\+?[0-9]{8,}$");

  private SmsFilter() {}

  /**
   * Spaces and hyphens are stripped first, so "+12 345-678 90" is read as "+1234567890", a
   * personal number. Shorter all-digit codes count as services; a null or blank sender does not.
   */
  static boolean isServiceSender(String sender) {
    if (sender == null) return false;
    String clean = sender.replace(" ", "").replace("-", "");
    if (clean.isEmpty()) return false;
    return !PERSONAL_NUMBER.matcher(clean).matches();
  }

  static boolean isMoneyMessage(String sender, String body) {
    // Bodies shorter than 12 or longer than 1600 chars are never money messages.
    if (body == null || body.length() < 12 || body.length() > 1600) return false;
    if (!isServiceSender(sender)) return false;
    // SECRET is checked first, so a code word drops the message even when it names an amount.
    if (SECRET.matcher(body).find()) return false;
    return MONEY.matcher(body).find() && TXN.matcher(body).find();
  }

  /** First currency-looking token, for the notification title. Display only. */
  static String amountHint(String body) {
    // Returns "" on no match, which callers test with isEmpty. body must not be null.
    Matcher m = MONEY.matcher(body);
    return m.find() ? m.group().trim() : "";
  }
}

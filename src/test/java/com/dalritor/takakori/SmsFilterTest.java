/*
 * Pins SmsFilter's rules. A service sender is a name or a short code, never a phone number, null
 * or punctuation. A money message needs a service sender, an amount and a transaction word. It is
 * refused if it holds an OTP or PIN, if it is promotional or has a one-digit amount, or if its
 * body is very long (over 1,600 characters here). amountHint returns the first currency token.
 */
package com.dalritor.takakori;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmsFilterTest {
  @Test
  public void servicesAreNamesAndShortCodesNotPhoneNumbers() {
    assertTrue(SmsFilter.isServiceSender("bKash"));
    assertTrue(SmsFilter.isServiceSender("16247"));
    assertFalse(SmsFilter.isServiceSender("+8801711223344"));
    assertFalse(SmsFilter.isServiceSender("+12 345-678 90"));
    assertFalse(SmsFilter.isServiceSender(null));
    // Spaces and a dash alone do not count as a sender name.
    assertFalse(SmsFilter.isServiceSender(" - "));
  }

  @Test
  public void moneyMessageNeedsAmountAndTransactionWordAndNoSecret() {
    assertTrue(SmsFilter.isMoneyMessage("DBBL", "500.50 BDT has been debited from A/C 1234"));
    assertTrue(SmsFilter.isMoneyMessage("Nagad", "আপনার অ্যাকাউন্টে ৳৫০০ জমা হয়েছে"));
    assertFalse(SmsFilter.isMoneyMessage("Robi", "Get Tk 50 cashback on this offer"));
    assertFalse(SmsFilter.isMoneyMessage("bKash", "Your payment was successful"));
    assertFalse(SmsFilter.isMoneyMessage("bKash", "Your OTP is 123456 for payment of Tk 500"));
    assertFalse(SmsFilter.isMoneyMessage("bKash", "Never share your PIN. Sent Tk 500"));
    assertFalse(SmsFilter.isMoneyMessage("01711223344", "Sent Tk 500 to you"));
    // A one-digit amount is refused even with a transaction word.
    assertFalse(SmsFilter.isMoneyMessage("bKash", "Tk 5 paid"));
    assertFalse(SmsFilter.isMoneyMessage("bKash", "Tk 500 paid " + "x".repeat(1600)));
  }

  @Test
  public void amountHintIsFirstCurrencyToken() {
    // "Tk 1,500.00" gives "Tk 1,500": only the first amount is taken, and its .00 is dropped.
    assertEquals("Tk 1,500", SmsFilter.amountHint("Cash In Tk 1,500.00 from 017. Fee Tk 0"));
    assertEquals("1,500.50 BDT", SmsFilter.amountHint("1,500.50 BDT debited"));
    // With no amount the hint is an empty string, not null.
    assertEquals("", SmsFilter.amountHint("Your payment was successful"));
  }
}

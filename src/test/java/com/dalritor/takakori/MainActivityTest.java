/*
 * Launches MainActivity with no intent and checks that the Bridge has both the Scan and SmsCapture
 * plugins registered.
 */
package com.dalritor.takakori;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MainActivityTest extends AppTest {
  @Test
  public void startsWithBothPlugins() {
    launch(null);
    assertNotNull(bridge.getPlugin("Scan"));
    assertNotNull(bridge.getPlugin("SmsCapture"));
  }
}

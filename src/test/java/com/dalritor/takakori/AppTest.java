/*
 * Starts the real MainActivity under Robolectric and calls its Capacitor plugins as the web layer
 * would, collecting each response as JSON. launch builds and sets up the activity and keeps the
 * controller, activity and Bridge in fields that send and call rely on, so each test must launch
 * first. send wraps the request in a PluginCall whose MessageHandler records every response. call
 * and waitFor then idle the main looper until the first answer appears.
 */
package com.dalritor.takakori;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.json.JSONException;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/** Launches MainActivity under Robolectric and calls its plugins through the Bridge, as the web app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  protected Bridge bridge;
  /**
   * Numbers the callback ids across one test instance, so each PluginCall gets a distinct id: cb1,
   * cb2 and so on.
   */
  private int callbacks;

  protected void launch(Intent intent) {
    // The WebView package is set before setup(), which runs onCreate and so builds the Bridge and
    // its WebView.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    bridge = activity.getBridge();
  }

  /** Every answer the call gets: its data, or {error: message} when rejected. */
  protected List<JSObject> send(String plugin, String method, JSObject data) {
    // A concurrent list, because responses can be added from the plugin's thread while waitFor
    // reads the list on the test thread.
    List<JSObject> answers = new CopyOnWriteArrayList<>();
    MessageHandler handler = new MessageHandler(bridge, bridge.getWebView(), null) {
      @Override
      public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
        try {
          // A rejection's JSON keeps only its message, as {error: message}; a success with no
          // result becomes {}.
          answers.add(error != null
            ? new JSObject().put("error", new JSObject(error.toString()).getString("message"))
            : new JSObject(ok == null ? "{}" : ok.toString()));
        } catch (JSONException e) {
          throw new AssertionError(e);
        }
      }
    };
    // The pre-increment makes the first call's id cb1.
    bridge.callPluginMethod(plugin, method, new PluginCall(handler, plugin, "cb" + ++callbacks, method, data));
    return answers;
  }

  protected JSObject call(String plugin, String method, JSObject data) {
    List<JSObject> answers = send(plugin, method, data);
    // Only the first answer counts; it blocks for up to 60 seconds and fails after that.
    return waitFor(() -> answers.isEmpty() ? null : answers.get(0));
  }

  /** Idles the main looper until value gives non-null; plugin methods run on their own thread. */
  protected static <T> T waitFor(Supplier<T> value) {
    // Each round runs any posted main-thread work, such as callbacks and activity results, then
    // polls again after 5 ms until the 60-second deadline.
    long end = System.currentTimeMillis() + 60_000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      T v = value.get();
      if (v != null) return v;
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("timed out");
  }
}

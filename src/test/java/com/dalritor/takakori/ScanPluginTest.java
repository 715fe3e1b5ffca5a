/*
 * Drives the Scan plugin's scan method end to end. Each call starts an activity for result: camera
 * capture or a chooser. The test writes a rendered two-line bill to the Uri and replays the
 * result, then checks the recognized lines, the image size and the boxes. scan fills answers and
 * started, and answer reads both, so scan must come first in each case. The errors test covers a
 * cancel, a file that is not an image and a device with no camera app.
 */
package com.dalritor.takakori;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ScanPluginTest extends AppTest {
  private List<JSObject> answers;
  private IntentForResult started;

  /** FileProvider keeps its roots in a static cache, but each test has a new cache folder. */
  @Before
  public void forgetFileProviderRoots() throws Exception {
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
  }

  /** Calls scan(source) from a fresh start; the activity it starts stands for the camera app or the picker. */
  private void scan(String source) {
    launch(null);
    JSObject data = new JSObject();
    // With no source key, the plugin opens the camera, as the camera test shows
    // (ACTION_IMAGE_CAPTURE).
    if (source != null) data.put("source", source);
    answers = send("Scan", "scan", data);
    // The IntentForResult the plugin started; answer replays a result against it.
    started = waitFor(() -> shadowOf(activity).getNextStartedActivityForResult());
  }

  private JSObject answer(int code, Intent data) {
    // The result goes to the exact intent the plugin started, so the plugin can match it to its
    // pending call.
    shadowOf(activity).receiveResult(started.intent, code, data);
    return waitFor(() -> answers.isEmpty() ? null : answers.get(0));
  }

  /** A bill with two lines, written through the ContentResolver as a camera app writes. */
  private void writeBill(Uri uri) throws Exception {
    // A 640×220 canvas; assertBill expects these numbers back as width and height.
    BufferedImage img = new BufferedImage(640, 220, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 640, 220);
    g.setColor(Color.BLACK);
    g.setFont(new Font("DejaVu Sans", Font.PLAIN, 40));
    g.drawString("TOTAL 1500", 40, 80);
    g.drawString("PAID CASH", 40, 170);
    try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
      ImageIO.write(img, "png", out);
    }
  }

  private static void assertBill(JSObject out) throws Exception {
    JSONArray lines = out.getJSONArray("lines");
    // Line order follows the drawing order, top to bottom: baselines 80 and 170.
    assertEquals(2, lines.length());
    assertEquals("TOTAL 1500", lines.getJSONObject(0).getString("text"));
    assertEquals("PAID CASH", lines.getJSONObject(1).getString("text"));
    assertEquals(640, out.getInt("width"));
    assertEquals(220, out.getInt("height"));
    for (int i = 0; i < 2; i++) {
      JSONObject l = lines.getJSONObject(i);
      // Boxes are checked only to be non-empty and inside the image, because the exact pixels
      // depend on the recognizer.
      assertTrue(0 <= l.getInt("left") && l.getInt("left") < l.getInt("right") && l.getInt("right") <= 640);
      assertTrue(0 <= l.getInt("top") && l.getInt("top") < l.getInt("bottom") && l.getInt("bottom") <= 220);
    }
  }

  private Uri sharedFile(String name) {
    // The same cache/scan folder and FileProvider authority that the camera test sees the plugin
    // use.
    File dir = new File(activity.getCacheDir(), "scan");
    dir.mkdirs();
    return FileProvider.getUriForFile(activity, "com.dalritor.takakori.fileprovider", new File(dir, name));
  }

  @Test
  public void cameraPhotoIsReadAndDeleted() throws Exception {
    scan(null);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
    Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // The camera gets a content Uri from the app's FileProvider to write the photo into.
    assertEquals("content://com.dalritor.takakori.fileprovider", out.getScheme() + "://" + out.getAuthority());
    writeBill(out);
    assertBill(answer(Activity.RESULT_OK, null));
    // After reading, the captured photo must be gone, which leaves the scan folder empty.
    assertEquals(0, new File(activity.getCacheDir(), "scan").list().length);
  }

  @Test
  public void galleryPickIsRead() throws Exception {
    scan("gallery");
    // A gallery source opens a chooser rather than one fixed picker app.
    assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
    Uri picked = sharedFile("picked.png");
    writeBill(picked);
    // A picked file comes back as the result Intent's data.
    assertBill(answer(Activity.RESULT_OK, new Intent().setData(picked)));
  }

  @Test
  public void errors() throws Exception {
    scan("camera");
    assertEquals("cancelled", answer(Activity.RESULT_CANCELED, null).getString("error"));

    scan("gallery");
    Uri notImage = sharedFile("notes.txt");
    try (OutputStream out = activity.getContentResolver().openOutputStream(notImage)) {
      out.write("not a picture".getBytes());
    }
    // The text bytes do not decode as an image, so reading fails and the call rejects with
    // read_failed.
    assertEquals("read_failed", answer(Activity.RESULT_OK, new Intent().setData(notImage)).getString("error"));

    launch(null);
    // With checkActivities on, startActivity fails when nothing resolves the intent, standing for
    // a device with no camera app. The call rejects at once, so call is used instead of scan,
    // which would wait for a started activity.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertEquals("no_camera", call("Scan", "scan", new JSObject()).getString("error"));
  }
}

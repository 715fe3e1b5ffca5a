package com.dalritor.takakori;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;

// Scan — read a bill / receipt photo. Takes the camera (or picks from the
// gallery), reads the text on-device with ML Kit, and returns the lines with
// their positions on the image.
//
// ML Kit's Text is adapted to plain JS objects here: a JSArray with one
// JSObject per line, holding plain strings and numbers.
@CapacitorPlugin(name = "Scan")
public class ScanPlugin extends Plugin {
  /**
   * File the camera writes into for the capture in flight, or null when there is none. Only one is
   * tracked, so starting a second scan before the first returns replaces it.
   */
  private File pending;

  @PluginMethod
  public void scan(PluginCall call) {
    // Any source other than "gallery", including a missing one, takes the camera path.
    String source = call.getString("source", "camera");
    try {
      Intent intent;
      if ("gallery".equals(source)) {
        intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        intent = Intent.createChooser(intent, null);
      } else {
        File dir = new File(getContext().getCacheDir(), "scan");
        // If the cache subfolder cannot be made, reject before any activity starts.
        if (!dir.exists() && !dir.mkdirs()) { call.reject("read_failed"); return; }
        // The millisecond suffix keeps successive captures from sharing a name, as
        // "bill-<millis>.jpg".
        pending = new File(dir, "bill-" + System.currentTimeMillis() + ".jpg");
        // The authority must match the provider declared for this package; otherwise getUriForFile
        // throws and the call rejects as "no_camera".
        Uri uri = FileProvider.getUriForFile(
          getContext(), getContext().getPackageName() + ".fileprovider", pending);
        // The grant flags let the camera app write into this private cache file through the
        // content Uri.
        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
          .putExtra(MediaStore.EXTRA_OUTPUT, uri)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      }
      startActivityForResult(call, intent, "onImage");
    } catch (Exception e) {
      call.reject("no_camera");
    }
  }

  @ActivityCallback
  private void onImage(PluginCall call, ActivityResult result) {
    // With no saved call there is nothing to resolve or reject.
    if (call == null) return;

    // Any non-OK result, a back press included, rejects as "cancelled" and deletes the camera
    // file.
    if (result.getResultCode() != Activity.RESULT_OK) {
      cleanup(); call.reject("cancelled"); return;
    }
    Intent data = result.getData();
    // Gallery pick hands back a content Uri; the camera wrote to our file (some
    // camera apps return no Uri, so fall back to the path we asked for).
    Uri image = (data != null && data.getData() != null) ? data.getData()
      : ((pending != null && pending.exists() && pending.length() > 0) ? Uri.fromFile(pending) : null);
    // Neither a returned Uri nor a non-empty capture file counts as cancelled.
    if (image == null) { cleanup(); call.reject("cancelled"); return; }

    InputImage input;
    try {
      input = InputImage.fromFilePath(getContext(), image);
    } catch (Exception e) {
      cleanup(); call.reject("read_failed"); return;
    }

    TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    recognizer.process(input)
      .addOnSuccessListener(text -> {
        JSArray lines = new JSArray();
        for (Text.TextBlock block : text.getTextBlocks()) {
          for (Text.Line line : block.getLines()) {
            JSObject l = new JSObject();
            l.put("text", line.getText());
            Rect b = line.getBoundingBox();
            // A line without a box carries only "text", so callers must allow missing coordinates.
            if (b != null) {
              l.put("left", b.left); l.put("top", b.top);
              l.put("right", b.right); l.put("bottom", b.bottom);
            }
            lines.put(l);
          }
        }
        JSObject out = new JSObject();
        out.put("lines", lines);
        // Coordinates are in the frame of this InputImage, so width and height are sent with them.
        out.put("width", input.getWidth());
        out.put("height", input.getHeight());
        // Both listeners delete the file and close the per-call recognizer before settling the
        // call.
        cleanup();
        recognizer.close();
        call.resolve(out);
      })
      .addOnFailureListener(e -> {
        cleanup(); recognizer.close(); call.reject("read_failed");
      });
  }

  private void cleanup() {
    // Gallery picks leave pending null. Clearing it makes repeat calls harmless.
    if (pending != null) { pending.delete(); pending = null; }
  }
}

// Stand-in for ML Kit's InputImage (ML Kit runs only on a device): the image's bytes and size.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class InputImage {
  private final byte[] bytes;
  private final int width;
  private final int height;

  private InputImage(byte[] bytes, int width, int height) {
    this.bytes = bytes;
    this.width = width;
    this.height = height;
  }

  /** Reads a file: or content: Uri through the ContentResolver; throws when it is no image. */
  public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
    byte[] bytes;
    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      if (in == null) throw new IOException("cannot open " + uri);
      bytes = in.readAllBytes();
    }
    BitmapFactory.Options size = new BitmapFactory.Options();
    size.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, size);
    if (size.outWidth <= 0 || size.outHeight <= 0) throw new IOException("not an image: " + uri);
    return new InputImage(bytes, size.outWidth, size.outHeight);
  }

  public byte[] getBytes() {
    return bytes;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
}

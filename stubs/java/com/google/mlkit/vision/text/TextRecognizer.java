// Stand-in for ML Kit's TextRecognizer (ML Kit runs only on a device): hands the image on to
// Debian's tesseract and builds blocks of lines, with their boxes, from its TSV output.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextRecognizer {
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  TextRecognizer() {}

  /** Reads on a worker thread; the Task's listeners run on the main thread. */
  public Task<Text> process(InputImage image) {
    return Tasks.call(worker, () -> read(image.getBytes()));
  }

  public void close() {
    worker.shutdown();
  }

  private static Text read(byte[] image) throws IOException, InterruptedException {
    Process p = new ProcessBuilder("tesseract", "stdin", "stdout", "tsv")
      .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    try (OutputStream in = p.getOutputStream()) {
      in.write(image);
    }
    String tsv = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (p.waitFor() != 0) throw new IOException("tesseract failed");

    // Columns: level page block par line word left top width height conf text. A level 4 row
    // is a line with its box, the level 5 rows after it are its words.
    Map<String, List<Text.Line>> blocks = new LinkedHashMap<>();
    List<Text.Line> lines = null;
    Rect box = null;
    StringBuilder words = new StringBuilder();
    for (String row : (tsv + "4\n").split("\n")) {
      String[] c = row.split("\t", -1);
      if (c[0].equals("4")) {
        if (box != null && words.length() > 0) lines.add(new Text.Line(words.toString(), box));
        if (c.length < 12) break;
        lines = blocks.computeIfAbsent(c[1] + "." + c[2], k -> new ArrayList<>());
        int left = Integer.parseInt(c[6]), top = Integer.parseInt(c[7]);
        box = new Rect(left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9]));
        words.setLength(0);
      } else if (c[0].equals("5") && c.length >= 12 && !c[11].isBlank()) {
        if (words.length() > 0) words.append(' ');
        words.append(c[11].trim());
      }
    }
    List<Text.TextBlock> out = new ArrayList<>();
    for (List<Text.Line> block : blocks.values()) {
      if (!block.isEmpty()) out.add(new Text.TextBlock(block));
    }
    return new Text(out);
  }
}

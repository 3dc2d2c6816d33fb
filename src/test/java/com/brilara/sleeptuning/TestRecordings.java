package com.brilara.sleeptuning;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small night recordings for the report tests, written with the app's own EDF writer (one EEG
 * channel at 250 Hz, 1 s records) and the stage log the recorder keeps beside them
 * ("ts_ms,STAGE,code," lines, SDK codes 0 N3, 1 N2, 2 REM, 3 wake, one per 30 s epoch).
 */
public final class TestRecordings {
  private TestRecordings() {}

  public static final int W = 3, N2 = 1, N3 = 0, R = 2;

  /** Runs of {sdkStage, epochs}: 40 min in all, 3 min latency, one 1-min arousal, wake at the end. */
  public static final int[][] NIGHT = {{W, 6}, {N2, 20}, {N3, 20}, {W, 2}, {N2, 10}, {R, 16}, {W, 6}};

  /** Writes dir/Aika_yyyyMMdd_HHmmss.edf with its .stage log; the EDF lasts as long as the stages. */
  public static File writeNight(File dir, int[][] runs) throws IOException {
    dir.mkdirs();
    int epochs = 0;
    for (int[] run : runs) epochs += run[1];
    String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    File edf = new File(dir, "Aika_" + stamp + ".edf");
    EdfWriter writer = new EdfWriter();
    writer.writeHeader(edf);
    long start = writer.startTimeMillis / 1000L * 1000L; // the header keeps whole seconds
    for (int rec = 0; rec < epochs * 30; rec++) {
      for (int i = 0; i < 250; i++) writer.buffer.putShort((short) 0);
      writer.flushBlock();
    }
    writer.finalizeAndClose();
    try (FileWriter stage = new FileWriter(new File(dir, "Aika_" + stamp + ".stage"))) {
      stage.write("ts_ms,event,v1,v2\n");
      int epoch = 0;
      for (int[] run : runs) {
        for (int i = 0; i < run[1]; i++, epoch++) stage.write((start + epoch * 30000L) + ",STAGE," + run[0] + ",\n");
      }
    }
    return edf;
  }
}

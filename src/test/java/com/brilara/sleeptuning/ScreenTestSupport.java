package com.brilara.sleeptuning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/** What Android does for the app's screens and Robolectric does not do by itself. */
final class ScreenTestSupport {
  private ScreenTestSupport() {
  }

  /**
   * Frames are drawn only when the clock moves on: the main screen's endlessly repeating view
   * animations otherwise keep idle() drawing frames for ever. Also starts the app's per-process
   * singletons afresh, as a new process would.
   */
  static void pauseFrames() {
    ShadowChoreographer.setPaused(true);
    // Each test is a new process: the app's per-process singletons start empty.
    UserManager.instance = null;
    ProductPoolRepository.instance = null;
  }

  /** Creates the neural service, as Android does on the first bind, and returns it. */
  static NeuralForegroundService bindNeuralService() {
    Application app = RuntimeEnvironment.getApplication();
    NeuralForegroundService service = Robolectric.buildService(NeuralForegroundService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, NeuralForegroundService.class), service.onBind(null));
    return service;
  }

  /**
   * While frames are paused, a pending layout pass holds back the main looper's messages (dialog
   * buttons, Firestore results) until the next frame; this lets half a second of frames run.
   */
  static void settle() {
    for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /** Writes a Firestore document through the public API and remembers it for {@link #clearSeeded}. */
  static void seed(java.util.List<String> seeded, String path, Object... keyValues) {
    java.util.Map<String, Object> data = new java.util.HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) data.put((String) keyValues[i], keyValues[i + 1]);
    com.google.firebase.firestore.FirebaseFirestore.getInstance().document(path).set(data);
    seeded.add(path);
  }

  static void clearSeeded(java.util.List<String> seeded) {
    for (String path : seeded) com.google.firebase.firestore.FirebaseFirestore.getInstance().document(path).delete();
    // The programme pool repository is one per process; a new process starts without it.
    ProductPoolRepository.instance = null;
  }

  /** Runs what is due on the main looper and one frame. */
  static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
  }
}

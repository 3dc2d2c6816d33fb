package com.brilara.sleeptuning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.startup.InitializationProvider;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start command (not in the default test run): README "Start the app".
 * Android has already created the Application (BrilaRaApplication) when this runs. It starts the
 * manifest's MAIN/LAUNCHER activity, or -Dstart.activity=NAME with -Dstart.extras=k=v,k2=v2, prints
 * the activity's name and the texts on screen top to bottom, writes a PNG where native graphics draw,
 * answers a system permission dialog (denied, or granted with -Dstart.grant=true) and follows the
 * activities each screen starts (at most -Dstart.follow=5).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartIT {

  @Test
  public void start() throws Exception {
    Robolectric.setupContentProvider(InitializationProvider.class, "com.brilara.sleeptuning.androidx-startup");
    // Frames are drawn only when the clock is moved on (one frame below): endlessly repeating view
    // animations (the main screen's pulses) otherwise keep idle() drawing frames for ever.
    org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    // Android creates a bound service and hands its binder to onServiceConnected; Robolectric hands
    // null unless told, so the app's foreground service (bound by MainActivity and the Deep* screens)
    // is created here as Android would on the first bind.
    android.app.Service neural = Robolectric.buildService(NeuralForegroundService.class).create().get();
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new android.content.ComponentName(RuntimeEnvironment.getApplication(), NeuralForegroundService.class),
        neural.onBind(null));
    Intent intent;
    String name = System.getProperty("start.activity", "");
    if (name.isEmpty()) {
      Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
          .setPackage(RuntimeEnvironment.getApplication().getPackageName());
      List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
          .queryIntentActivities(main, 0);
      intent = main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
    } else {
      intent = new Intent().setClassName("com.brilara.sleeptuning", name);
      for (String kv : System.getProperty("start.extras", "").split(",")) {
        int eq = kv.indexOf('=');
        if (eq <= 0) continue;
        String key = kv.substring(0, eq), value = kv.substring(eq + 1);
        // "true"/"false" go in as booleans (flags such as showUpgradeOverlay, is_demo), the rest as text.
        if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
        else intent.putExtra(key, value);
      }
    }
    int follow = Integer.getInteger("start.follow", 5);
    for (int screen = 0; intent != null && screen <= follow; screen++) {
      @SuppressWarnings("unchecked")
      Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
      shadowOf(Looper.getMainLooper()).idleFor(org.robolectric.shadows.ShadowChoreographer.getFrameDelay());
      Activity activity = controller.get();
      System.out.println("== Screen " + screen + ": " + cls.getName());
      View root = activity.getWindow().getDecorView();
      List<String> texts = new ArrayList<>();
      collectTexts(root, texts);
      for (String t : texts) System.out.println("   " + t);
      writePng(root, screen + "-" + cls.getSimpleName());
      Intent next = shadowOf(activity).getNextStartedActivity();
      ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
      if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()) && asked != null) {
        // The system permission dialog: answered as -Dstart.grant says (deny by default).
        boolean grant = Boolean.getBoolean("start.grant");
        System.out.println("   (system dialog asks for " + String.join(", ", asked.requestedPermissions)
            + ": " + (grant ? "granted" : "denied") + ")");
        int[] results = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
        next = shadowOf(activity).getNextStartedActivity();
      }
      System.out.println("   -> " + (next == null || next.getComponent() == null ? "(stays)" : next.getComponent().getClassName()));
      intent = next != null && next.getComponent() != null ? next : null;
    }
  }

  private static void collectTexts(View v, List<String> out) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView) {
      CharSequence t = ((TextView) v).getText();
      if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim().replace('\n', ' '));
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out);
    }
  }

  private static void writePng(View root, String name) {
    if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode")) || root.getWidth() == 0) return;
    try {
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      File png = new File("target/screens/" + name + ".png");
      png.getParentFile().mkdirs();
      try (FileOutputStream out = new FileOutputStream(png)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("   PNG: " + png.getPath());
    } catch (Throwable e) {
      System.out.println("   (no PNG: " + e + ")");
    }
  }
}

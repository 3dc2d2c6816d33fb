package com.cyteria.net.oss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.cyteria.common.DefaultData;
import com.cyteria.common.base.BaseApplication;
import com.cyteria.common.util.MMKVUtil;
import com.valnotix.sleep.util.DeepTestUtil;
import com.valnotix.sleep.util.JNILogUtil;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's settings live in MMKV, its log lines go to the day's log file and, since the app's
 * start starts the remote log, to the log producer (whose stand-in keeps them in the persistent file).
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsLoggingTest {

  private static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void sdkLogLinesReachFileLogAndTheRemoteLogStartedAtAppStart() throws Exception {
    // The app's start built the remote log's client, with its buffer in the log folder of that moment.
    File remote = new File(DefaultData.LOG_PATH, "log_data.dat");
    String atStart = read(remote);
    assertTrue(atStart.contains("\"APP\":\"startRun\""));

    Context app = RuntimeEnvironment.getApplication();
    BaseApplication.init(app);
    MMKVUtil.init(app);
    MMKVUtil.savePhoneNo("  +8613800000000 ");
    MMKVUtil.saveIMUOffset("0.01,-0.02,0.98");
    assertEquals("+8613800000000", MMKVUtil.getPhoneNo());
    assertEquals("0.01,-0.02,0.98", MMKVUtil.getIMUOffset());
    assertEquals(0L, MMKVUtil.getUserId());

    JNILogUtil.printLog("NativeFsm", "file log");
    JNILogUtil.printLog("", "stage=N3");
    DeepTestUtil.addDeepTestData(null);

    String sent = read(remote).substring(atStart.length());
    assertTrue(sent.contains("\"__project__\":\"rl-test-log\",\"__logstore__\":\"rl_android_release\""));
    assertTrue(sent.contains("\"JNILogUtil\":\"stage=N3\""));
    assertTrue(sent.contains("\"DeepTestUtil\":\"addDeepTestData length=0\""));
    // The user is read when the log starts: no phone number or user id was saved then.
    assertTrue(sent.contains("\"user\":\"0\""));
    assertTrue(sent.contains("\"NativeFsm\":\"file log\""));

    String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    File dayLog = new File(new File(DefaultData.LOG_PATH, day), day + "NativeFsm.txt");
    assertTrue(read(dayLog).contains("file log"));
    assertTrue(read(new File(new File(DefaultData.LOG_PATH, day), day + "JNILogUtil.txt")).contains("stage=N3"));
  }
}

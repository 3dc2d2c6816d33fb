package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.brilara.sleeptuning.report.SleepReportActivity;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import java.util.HashMap;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The home dashboard and the article reader. Nothing in the app starts HomeActivity, so it is
 * started directly; the article reader is started from it as ArticleQueryListener does.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDashboardTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @After
  public void tearDown() {
    FirebaseFirestore.getInstance().collection("articles").document("sleep-hygiene").delete();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  @Test
  public void lastReportShowsOnTheDashboardAndItsButtonsOpenReportsAndMain() throws Exception {
    // A night entered by hand on the report screen (defaults: 23:00-07:00, 15 min latency, 10 min awake).
    SleepReportActivity report = Robolectric.buildActivity(SleepReportActivity.class,
        new Intent(app, SleepReportActivity.class).putExtra("is_demo", true)).setup().get();
    ReportCenterTest.drain(report);
    ReportCenterTest.clickButton(report, app.getString(R.string.sr_btn_manual));
    Intent asked = shadowOf(report).getNextStartedActivityForResult().intent;
    ManualReportInputActivity form = Robolectric.buildActivity(ManualReportInputActivity.class, asked).setup().get();
    form.findViewById(R.id.saveButton).performClick();
    shadowOf(report).receiveResult(asked, Activity.RESULT_OK, shadowOf(form).getResultIntent());
    shadowOf(Looper.getMainLooper()).idle();

    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("95", text(home, R.id.tv_report_score));
    assertEquals("46min", text(home, R.id.tv_deep_time));
    assertEquals("55min", text(home, R.id.tv_rem));
    assertEquals("95%", text(home, R.id.tv_eff));
    assertEquals(7, ((LinearLayout) home.findViewById(R.id.weekly_mini_chart)).getChildCount());
    assertEquals("Avg 95", text(home, R.id.tv_week_avg));
    assertEquals(app.getString(R.string.home_disconnected), text(home, R.id.tv_device_status));

    home.findViewById(R.id.btn_open_report).performClick();
    assertEquals(ReportCenterActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    home.findViewById(R.id.btn_copy_report).performClick();
    assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void latestArticleOpensInTheReader() {
    HashMap<String, Object> article = new HashMap<>();
    article.put("title", "Why a dark bedroom helps");
    article.put("content", "<h1>Dark rooms</h1><p>Light delays melatonin.</p>");
    article.put("published", Boolean.TRUE);
    article.put("publishedAt", Timestamp.now());
    FirebaseFirestore.getInstance().collection("articles").document("sleep-hygiene").set(article);
    shadowOf(Looper.getMainLooper()).idle();

    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    TextView latest = home.findViewById(R.id.tv_latest_article);
    assertEquals(View.VISIBLE, latest.getVisibility());
    assertEquals("Why a dark bedroom helps", latest.getText().toString());

    latest.performClick();
    Intent open = shadowOf(home).getNextStartedActivity();
    assertEquals("sleep-hygiene", open.getStringExtra("article_id"));
    ArticleActivity reader = Robolectric.buildActivity(ArticleActivity.class, open).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("<h1>Dark rooms</h1><p>Light delays melatonin.</p>",
        shadowOf(reader.webView).getLastLoadDataWithBaseURL().data);
  }
}

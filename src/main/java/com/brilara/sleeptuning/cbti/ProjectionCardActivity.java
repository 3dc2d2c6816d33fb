/*
 * Picks a sleep type for a card-based exercise and drives its screens. startSession reads last
 * night's figures from shared preferences, or picks a type at random through StageMapper when none
 * are stored. It then shows that type's title and description, builds eighteen cards, shuffles
 * them and posts a ShowStageTask to the card view. slideToPage animates the card view, hands the
 * new card to a CardSlideListener and recolours the page dots, while showStageContent fills the
 * prompt area for steps 0 to 3 from cardTexts and selectedItems. Clicks go to
 * ProjectionClickListener instances keyed by an integer code, and both startSession and onDestroy
 * cancel any task still queued on the handler.
 */
package com.brilara.sleeptuning.cbti;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.torvebex.ui.CardSlideListener;
import app.torvebex.ui.ProjectionCard;
import app.torvebex.ui.ProjectionClickListener;

import com.brilara.sleeptuning.BaseActivity;
import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.SleepUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import control.ControllerStartTask;

import util.StageMapper;

import task.ShowStageTask;

/**
 * 睡眠投射卡 — 根据上一晚的睡眠数据选定睡眠类型，并展示打乱顺序的字卡
 */
public class ProjectionCardActivity extends BaseActivity {

    /**
     * Used by startSession as the card index each new session starts from.
     */
    public static final int INITIAL_STAGE = 0;

    // 睡眠类型编号
    private static final int STAGE_COUNT = 6;
    /**
     * The type numbers run from 1 to 6 with no gaps, and startSession's description switch accepts
     * only these six values.
     */
    private static final int STAGE_INSOMNIA = 1;
    private static final int STAGE_FRAGMENTED = 2;
    private static final int STAGE_SHORT_DURATION = 3;
    private static final int STAGE_LOW_DEEP = 4;
    private static final int STAGE_LOW_EFFICIENCY = 5;
    private static final int STAGE_GOOD = 6;

    // ---- 主要控件 ----
    public ProjectionCardView cardView;
    public View progressView;
    public View startView;

    // 阶段外壳
    public View skipView;
    public View backView;
    public TextView stageTitle;
    public TextView stageDescription;

    // 提示区
    public TextView promptTitle;
    public TextView promptBody;

    // 输入
    public EditText answerInput;

    // 按钮
    public TextView primaryButton;
    public TextView secondaryButton;
    public TextView continueButton;
    public View optionViewOne;
    public View optionViewTwo;
    public View optionViewThree;
    public View optionViewFour;

    public LinearLayout dotIndicators;

    // ---- 左右滑动卡片 ----
    public ArrayList<ProjectionCard> cards = new ArrayList<>();
    /**
     * Index into cards of the card now shown; slideToPage compares it with the target to choose
     * the slide direction.
     */
    public int currentIndex;
    /**
     * showStageContent reads description, hint, detail and prompts from this card, so it must be
     * set before any step is shown.
     */
    public ProjectionCard cardTexts;

    // ---- 内部状态 ----
    public int stage;
    public boolean running;
    /**
     * A task posted to handler; it is removed from the queue on a new session and on destroy, so a
     * task from an earlier session never fires later.
     */
    public ControllerStartTask pendingTask;

    /**
     * Answers collected during the session, cleared at each startSession; step 3 reads the entry
     * at index 2.
     */
    public final ArrayList<String> selectedItems = new ArrayList<>();

    /**
     * Bound to the main looper, so tasks posted here run on the UI thread and may touch the views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Binds every view field before startSession runs, because startSession writes to
     * progressView, startView, continueButton, the title and description text and cardView.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projection_card);

        // 绑定控件
        cardView = findViewById(R.id.cardView);
        progressView = findViewById(R.id.progressView);
        startView = findViewById(R.id.startView);
        skipView = findViewById(R.id.skipView);
        backView = findViewById(R.id.backView);
        stageTitle = findViewById(R.id.stageTitle);
        stageDescription = findViewById(R.id.stageDescription);
        findViewById(R.id.titleText);
        promptTitle = findViewById(R.id.promptTitle);
        promptBody = findViewById(R.id.promptBody);
        answerInput = findViewById(R.id.answerInput);
        primaryButton = findViewById(R.id.primaryButton);
        secondaryButton = findViewById(R.id.secondaryButton);
        continueButton = findViewById(R.id.continueButton);
        optionViewOne = findViewById(R.id.optionOne);
        optionViewTwo = findViewById(R.id.optionTwo);
        optionViewThree = findViewById(R.id.optionThree);
        optionViewFour = findViewById(R.id.optionFour);
        dotIndicators = findViewById(R.id.cardDots);

        // 事件绑定
        findViewById(R.id.closeButton).setOnClickListener(new ProjectionClickListener(this, 0));
        // Each clickable view gets its own ProjectionClickListener code: close 0, continue 1,
        // primary 2, secondary 3, card view 4.
        continueButton.setOnClickListener(new ProjectionClickListener(this, 1));
        primaryButton.setOnClickListener(new ProjectionClickListener(this, 2));
        secondaryButton.setOnClickListener(new ProjectionClickListener(this, 3));
        cardView.setOnClickListener(new ProjectionClickListener(this, 4));

        startSession();
    }

    // ============================================================
    //  工具
    // ============================================================

    public final int toPx(int dp) {
        // The result is truncated, not rounded. For example, 10 dp at density 2.625 gives 26.25,
        // which becomes 26 px.
        float density = getResources().getDisplayMetrics().density;
        return (int)(dp * density);
    }

    // ============================================================
    //  字卡切换
    // ============================================================

    public final void slideToPage(int targetIndex) {
        // The old index is kept only to choose the slide direction; the field is updated before
        // the animation starts.
        int oldIndex = currentIndex;
        currentIndex = targetIndex;
        ProjectionCard card = cards.get(currentIndex);

        // 滑入动画
        int width = cardView.getWidth() > 0 ? cardView.getWidth()
            : getResources().getDisplayMetrics().widthPixels;
        // Precompute outgoing and incoming slide directions.
        final int slideDir;
        // Moving forward, for example from 2 to 5, gives 1, so the animation runs from 0 to -width
        // and the card leaves to the left. Moving back gives -1, so it runs to +width. A target
        // equal to the current index also takes the -1 branch.
        if (targetIndex > oldIndex) {
            // 滑到下一页：旧卡向左滑出
            slideDir = 1;
        } else {
            // 滑到上一页：旧卡向右滑出
            slideDir = -1;
        }

        // The width falls back to the screen width when the view is not yet laid out and reports
        // 0. Without this the translation distance would be zero.
        TranslateAnimation anim = new TranslateAnimation(0, -slideDir * width, 0, 0);
        anim.setDuration(300);
        // The listener gets the new card, the direction and the width, so the card's content can
        // be changed once the slide-out ends.
        anim.setAnimationListener(new CardSlideListener(this, card, slideDir, width));
        cardView.startAnimation(anim);

        // Refresh the page-dot indicators for the active card.
        for (int i = 0; i < dotIndicators.getChildCount(); i++) {
            // Dot i is highlighted only when it equals the target index, which assumes the dot
            // children line up with card indices.
            dotIndicators.getChildAt(i).setBackgroundColor(
                Color.parseColor(i == targetIndex ? "#03DAC5" : "#333333"));
        }
    }

    // ============================================================
    //  阶段链
    // ============================================================

    /** 切换阶段主内容显示 */
    public final void showStageContent(int s) {
        // The input is cleared first so that text typed for one step never carries into the next.
        answerInput.setText("");         // 清空输入

        // Steps 0 to 2 show the primary button and hide the secondary one. Step 3 swaps them. Any
        // other value only clears the input and takes focus.
        switch (s) {
            case 0: // Stage 1
                promptTitle.setText(R.string.projection_card_q1_title);
                promptBody.setText(cardTexts.description);
                answerInput.setHint(R.string.projection_card_hint_multi);
                primaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setVisibility(View.GONE);
                break;
            case 1: // Stage 2
                promptTitle.setText(R.string.projection_card_q2_title);
                promptBody.setText(cardTexts.hint);
                answerInput.setHint(R.string.projection_card_hint);
                primaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setVisibility(View.GONE);
                break;
            case 2: // Stage 3
                promptTitle.setText(R.string.projection_card_q3_title);
                promptBody.setText(cardTexts.detail);
                answerInput.setHint(R.string.projection_card_q3_hint);
                primaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setVisibility(View.GONE);
                break;
            case 3: // Stage 4
                promptTitle.setText(R.string.projection_card_q4_title);
                // Uses the third collected answer when at least three exist; otherwise the text
                // shows "..." in its place.
                String firstPos = selectedItems.size() >= 3
                    ? selectedItems.get(2) : "...";
                String body4Intro = getString(R.string.projection_card_q4_body, firstPos);
                StringBuilder body4 = new StringBuilder(body4Intro);
                body4.append("\n\n");
                // Each step-3 prompt is indented by two spaces and followed by a blank line, under
                // the formatted intro.
                for (String p : (List<String>) cardTexts.prompts) {
                    body4.append("  ").append(p).append("\n\n");
                }
                promptBody.setText(body4.toString());
                answerInput.setHint(R.string.projection_card_q4_done_hint);
                primaryButton.setVisibility(View.GONE);
                secondaryButton.setVisibility(View.VISIBLE);
                break;
        }
        answerInput.requestFocus();
    }

    // ============================================================
    //  会话初始化
    // ============================================================

    public final void startSession() {
        // Clearing running and removing any queued task first keeps a task from a previous session
        // from acting on this one.
        running = false;
        if (pendingTask != null) handler.removeCallbacks(pendingTask);
        progressView.setVisibility(View.GONE);
        startView.setVisibility(View.VISIBLE);
        continueButton.setVisibility(View.GONE);
        selectedItems.clear();

        SharedPreferences prefs = getSharedPreferences("aika_prefs", MODE_PRIVATE);
        boolean lastNightAvailable = prefs.getBoolean("last_bci_available", false);
        // If the flag was never stored it reads as false, so first use always takes the random
        // branch.
        if (!lastNightAvailable) {
            // 没有上一晚的数据时随机选一个类型
            int[] poolIdx = StageMapper.options(STAGE_COUNT);
            stage = poolIdx[(int)(Math.random() * poolIdx.length)];
        } else {
            // The fallbacks apply only to keys that are missing. With none of them stored, sol is
            // 20, waso 20, deep 60, eff 80 and the rest 0. That gives a total of 60, below 360,
            // with sol at most 20 and eff at least 80, so the type is SHORT_DURATION.
            int sol = prefs.getInt("last_sol_min", 20);
            int waso_ = prefs.getInt("last_waso_min", 20);
            int deep = prefs.getInt("last_deep_min", 60);
            int rem = prefs.getInt("last_rem_min", 0);
            int light_ = prefs.getInt("last_light_min", 0);
            int wake_ = prefs.getInt("last_wake_min", 0);
            int eff = prefs.getInt("last_eff_pct", 80);
            int arousal = prefs.getInt("last_arousal_count", 0);
            int total = deep + rem + light_ + wake_;
            // The first rule that matches wins, so the order decides the type. Example: sol 25,
            // waso 10, arousal 2, deep 30, rem 90, light 200, wake 20 gives a total of 340. Sol
            // fails the first rule, waso and arousal fail the second, sol above 20 fails the
            // third, and 30/340 ≈ 0.088 < 0.10 gives LOW_DEEP.
            if (sol > 30) {
                stage = STAGE_INSOMNIA;
            } else if (waso_ > 30 || arousal >= 4) {
                stage = STAGE_FRAGMENTED;
            } else if (total < 360 && sol <= 20 && eff >= 80) {
                stage = STAGE_SHORT_DURATION;
            } else if (total > 0 && (float) deep / total < 0.10f) {
                stage = STAGE_LOW_DEEP;
            } else if (eff >= 85) {
                stage = STAGE_GOOD;
            } else {
                stage = STAGE_LOW_EFFICIENCY;
            }
        }

        // 标题显示睡眠类型名称
        String mappedLevel = getString(SleepUtils.levelToResId(stage));
        stageTitle.setText(getString(R.string.sleep_caption_stage_fmt, mappedLevel));

        // 根据阶段显示不同的短说明
        String desc;
        // Every one of the six types has a description string; any other stage value reaches the
        // default and throws.
        switch (stage) {
            case STAGE_INSOMNIA: desc = getString(R.string.projection_stage_desc_insomnia); break;
            case STAGE_FRAGMENTED: desc = getString(R.string.projection_stage_desc_fragmented); break;
            case STAGE_SHORT_DURATION: desc = getString(R.string.projection_stage_desc_short); break;
            case STAGE_LOW_DEEP: desc = getString(R.string.projection_stage_desc_low_deep); break;
            case STAGE_LOW_EFFICIENCY: desc = getString(R.string.projection_stage_desc_poor_efficiency); break;
            case STAGE_GOOD: desc = getString(R.string.projection_stage_desc_good); break;
            default: throw new NullPointerException();
        }
        stageDescription.setText(desc);

        // Build the full card list.
        String prompt1 = getString(R.string.projection_card_stage_desc);
        String prompt2 = getString(R.string.projection_card_stage_hint);
        String prompt3 = getString(R.string.projection_card_stage_detail);
        String prompt4_1 = getString(R.string.projection_card_bodyscan);
        String prompt4_2 = getString(R.string.projection_card_breathe);
        String prompt4_3 = getString(R.string.projection_card_imagine);

        // Eighteen cards with ids 1 to 18, three for each group number from 1 to 6. All share the
        // same three step texts and each gets its own array of the three step-4 prompts.
        ArrayList<ProjectionCard> cardList = new ArrayList<>();

        // Sleep-onset cards
        cardList.add(ProjectionCard.create(1,
            getString(R.string.projection_card_r1), 1, "card_onset_1",
            prompt1, prompt2, prompt3, new String[]{prompt4_1, prompt4_2, prompt4_3}));

        cardList.add(ProjectionCard.create(2,
            getString(R.string.projection_card_r2), 1, "card_onset_2",
            prompt1, prompt2, prompt3, new String[]{prompt4_1, prompt4_2, prompt4_3}));

        cardList.add(ProjectionCard.create(3,
            getString(R.string.projection_card_r3), 1, "card_onset_3",
            prompt1, prompt2, prompt3, new String[]{prompt4_1, prompt4_2, prompt4_3}));

        // Sleep-maintenance cards
        cardList.add(ProjectionCard.create(4,
            getString(R.string.projection_card_ps1), 2, "card_maintenance_1",
            prompt1, prompt2, prompt3, new String[]{prompt4_1, prompt4_2, prompt4_3}));

        cardList.add(ProjectionCard.create(5,
            getString(R.string.projection_card_ps2), 2, "card_maintenance_2",
            prompt1, prompt2, prompt3, new String[]{prompt4_1, prompt4_2, prompt4_3}));

        cardList.add(ProjectionCard.create(6,
            getString(R.string.projection_card_ps3), 2, "card_maintenance_3",
            prompt1, prompt2, prompt3, new String[]{prompt4_1, prompt4_2, prompt4_3}));

        // Early-waking cards
        cardList.add(ProjectionCard.create(7,
            getString(R.string.projection_card_aw1), 3, "card_early_1",
            prompt1, prompt2, prompt3, new String[]{prompt4_1, prompt4_2, prompt4_3}));

        cardList.add(ProjectionCard.create(8,
            getString(R.string.projection_card_aw2), 3, "card_early_2",
            prompt1, prompt2, prompt3, new String[]{prompt4_1, prompt4_2, prompt4_3}));

        cardList.add(ProjectionCard.create(9,
            getString(R.string.projection_card_aw3), 3, "card_early_3",
            prompt1, prompt2, prompt3, new String[]{prompt4_1, prompt4_2, prompt4_3}));

        // Light-sleep cards
        cardList.add(ProjectionCard.create(10,
            getString(R.string.projection_card_nb1), 4, "card_light_1",
            prompt1, prompt2, prompt3, new String[]{prompt4_1, prompt4_2, prompt4_3}));

        cardList.add(ProjectionCard.create(11,
            getString(R.string.projection_card_nb2), 4, "card_light_2",
            prompt1, prompt2, prompt3, new String[]{prompt4_1, prompt4_2, prompt4_3}));

        cardList.add(ProjectionCard.create(12,
            getString(R.string.projection_card_nb3), 4, "card_light_3",
            prompt1, prompt2, prompt3, new String[]{prompt4_1, prompt4_2, prompt4_3}));

        // Conditioned-arousal cards
        cardList.add(ProjectionCard.create(13,
            getString(R.string.projection_card_rr1), 5, "card_conditioned_1",
            prompt1, prompt2, prompt3, new String[]{prompt4_1, prompt4_2, prompt4_3}));

        cardList.add(ProjectionCard.create(14,
            getString(R.string.projection_card_rr2), 5, "card_conditioned_2",
            prompt1, prompt2, prompt3, new String[]{prompt4_1, prompt4_2, prompt4_3}));

        cardList.add(ProjectionCard.create(15,
            getString(R.string.projection_card_rr3), 5, "card_conditioned_3",
            prompt1, prompt2, prompt3, new String[]{prompt4_1, prompt4_2, prompt4_3}));

        // Paradoxical-insomnia cards
        cardList.add(ProjectionCard.create(16,
            getString(R.string.projection_card_ds1), 6, "card_paradoxical_1",
            prompt1, prompt2, prompt3, new String[]{prompt4_1, prompt4_2, prompt4_3}));

        cardList.add(ProjectionCard.create(17,
            getString(R.string.projection_card_ds2), 6, "card_paradoxical_2",
            prompt1, prompt2, prompt3, new String[]{prompt4_1, prompt4_2, prompt4_3}));

        cardList.add(ProjectionCard.create(18,
            getString(R.string.projection_card_ds3), 6, "card_paradoxical_3",
            prompt1, prompt2, prompt3, new String[]{prompt4_1, prompt4_2, prompt4_3}));

        // Shuffle the cards before handing them to the slider.
        Collections.shuffle(cardList);
        // The shuffled list is copied into a new list that replaces cards, and the index is reset
        // so the session starts at the first shuffled card.
        cards = new ArrayList<>(cardList);
        currentIndex = INITIAL_STAGE;
        // Posting to the card view defers the ShowStageTask until after this method returns,
        // running it later on the UI thread.
        cardView.post(new ShowStageTask(this, 3));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Stops the session and drops any queued task so it cannot run after the activity is
        // destroyed.
        running = false;
        if (pendingTask != null) handler.removeCallbacks(pendingTask);
    }
}

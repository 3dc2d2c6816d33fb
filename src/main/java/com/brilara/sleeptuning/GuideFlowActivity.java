/*
 * Shows a full-screen guide built in code: a SleepTuningView background, a clock block and a title
 * panel whose texts all start fully transparent, and a Skip button. Each time the activity
 * resumes, it clears startNanos and posts its FrameAnimator to Choreographer. The frame work lives
 * in FrameAnimator, which reads these public views and flags and can use the easing and
 * interpolation helpers. Three GuideClickListener kinds handle the background, Skip and the info
 * icon.
 */
package com.brilara.sleeptuning;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.handlers.SleepTask;

public class GuideFlowActivity extends BaseActivity {

	public static final int INIT_MARKER;

	public SleepTuningView tuningView;
	public TextView clockView;
	public TextView captionView;
	public TextView infoView;
	public TextView titleView;
	public TextView subtitleView;
	// 动画起始时间，onResume 时清零
	public long startNanos = 0;
	/**
	 * True only between onResume and onPause; the frame callback is not removed on pause, only
	 * this flag changes.
	 */
	public boolean resumed = false;
	public boolean animating = false;
	// Set by a tap on the background or on Skip; the next frame then ends the guide.
	public boolean userInteracted = false;
	// 帧回调
	public final FrameAnimator frameCallback;

	static {
		INIT_MARKER = 0;
	}

	// 二次 ease-in-out 缓动函数
	public static float easeInOutQuad(float t) {
        float clamped = Math.max(0f, Math.min(1f, t));
        // The input is clamped first. Trace: t = 0.25 gives 2 × 0.0625 = 0.125, and t = 0.75 gives
        // 1 − 0.5² / 2 = 0.875, so the curve is slow at both ends.
        return clamped < 0.5f ? 2f * clamped * clamped : 1f - (float) Math.pow(-2f * clamped + 2f, 2) / 2f;
    }

	// 线性插值，t 限制在 [0,1]
	public static float lerp(float start, float end, float t) {
        // Trace: lerp(10, 20, 0.25) = 12.5, and lerp(10, 20, 1.5) clamps t to 1 and gives 20.
        return Math.max(0f, Math.min(1f, t)) * (end - start) + start;
    }

	public GuideFlowActivity() {
        // One FrameAnimator, kind 4, is made here and reused for every frame this activity posts.
        frameCallback = new FrameAnimator(this, 4);
    }

		@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsLogger.makeBarsTransparent(this);

		// 根布局
		FrameLayout root = new FrameLayout(this);
		// Opaque backdrop behind everything else.
		root.setBackgroundColor(0xFF060D1A);

		// ===== SleepTuningView =====
		tuningView = new SleepTuningView(this);
		// Added first, so the FrameLayout draws it beneath all the other children.
		root.addView(tuningView, new FrameLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.MATCH_PARENT));

		// ===== 时钟区域（初始透明）=====
		LinearLayout clockBlock = new LinearLayout(this);
		clockBlock.setOrientation(LinearLayout.VERTICAL);
		clockBlock.setGravity(Gravity.CENTER_HORIZONTAL);

		// 时钟数字
		clockView = new TextView(this);
		clockView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 76);
		clockView.setTextColor(0xFFFFFFFF);
		clockView.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
		clockView.setGravity(Gravity.CENTER);
		clockView.setText("0"); // 占位
		clockView.setAlpha(0f); // 初始透明

		// Removes the font's extra top and bottom padding, which is large at 76 sp.
		clockView.setIncludeFontPadding(false);

		clockBlock.addView(clockView);

		// 副标题
		captionView = new TextView(this);
		captionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		captionView.setTextColor(Color.argb(140, 180, 210, 230));
		captionView.setGravity(Gravity.CENTER);
		captionView.setText(R.string.bci_sleep_subtitle);
		captionView.setAlpha(0f);
		captionView.setPadding(0, dp(2), 0, 0);
		clockBlock.addView(captionView);

		// ⓘ 信息图标
		infoView = new TextView(this);
		infoView.setText("ⓘ");
		infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		infoView.setTextColor(Color.argb(90, 180, 210, 230));
		infoView.setGravity(Gravity.CENTER);
		infoView.setPadding(0, dp(10), 0, 0);
		infoView.setAlpha(0f);
		// Kind 2 is the info icon's listener; Skip uses 1 and the background uses 0.
		infoView.setOnClickListener(new GuideClickListener(this, 2));
		clockBlock.addView(infoView);

		FrameLayout.LayoutParams clockParams = new FrameLayout.LayoutParams(
		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Starts at the top centre; the real vertical offset is set later by the SleepTask posted
		// below.
		clockParams.gravity = Gravity.CENTER_HORIZONTAL | (Gravity.TOP);
		clockBlock.setLayoutParams(clockParams);

		// 布局完成后再定位时钟区域
		clockBlock.post(new SleepTask(this, clockParams, clockBlock, 12));
		root.addView(clockBlock);

		// ===== 文本区 =====
		LinearLayout panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setGravity(Gravity.CENTER_HORIZONTAL);

		titleView = new TextView(this);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleView.setTextColor(Color.argb(220, 200, 220, 240));
		titleView.setGravity(Gravity.CENTER);
		titleView.setSingleLine(true);
		titleView.setAlpha(0f);
		panel.addView(titleView, new LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		subtitleView = new TextView(this);
		subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		subtitleView.setTextColor(Color.argb(180, 140, 170, 200));
		subtitleView.setGravity(Gravity.CENTER);
		subtitleView.setSingleLine(true);
		subtitleView.setAlpha(0f);
		LinearLayout.LayoutParams subP = new LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		subP.topMargin = dp(10);
		panel.addView(subtitleView, subP);

		FrameLayout.LayoutParams panelP = new FrameLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		panelP.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// 文本区顶部位置按屏幕密度和高度计算，再下偏 36dp
		DisplayMetrics dm2 = getResources().getDisplayMetrics();
		// Trace for density 2 and heightPixels 1600: 2·130·0.875 = 227.5, plus 90·2·0.5 = 90, plus
		// (1600 − 782 − 180)·0.55 = 350.9, which truncates to 668 px.
		int titleCenterY = (int)(dm2.density * 130f * 0.875f + (90 * dm2.density * 0.5f
		+ (dm2.heightPixels - 391 * dm2.density - 90 * dm2.density) * 0.55f));
		int extraGap = dp(36);
		// With the 36 dp gap, that is 668 + 72 = 740 px of top margin at density 2.
		int safeZoneTopPad = titleCenterY + extraGap;
		panelP.setMargins(dp(40), safeZoneTopPad, dp(40), 0);
		panel.setLayoutParams(panelP);
		root.addView(panel);

		// 跳过按钮（右上角）
		TextView skipBtn = new TextView(this);
		skipBtn.setText(R.string.bci_sleep_skip);
		skipBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		skipBtn.setTextColor(Color.argb(200, 180, 210, 230));
		skipBtn.setPadding(dp(20), dp(14), dp(20), dp(14));
		skipBtn.setOnClickListener(new GuideClickListener(this, 1));
		FrameLayout.LayoutParams skipP = new FrameLayout.LayoutParams(
		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		skipP.gravity = Gravity.END | Gravity.TOP;
		// 留出状态栏高度
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		int sbH = resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : dp(24);
		skipP.topMargin = sbH;
		skipBtn.setLayoutParams(skipP);
		root.addView(skipBtn);

		// 点击背景
		root.setOnClickListener(new GuideClickListener(this, 0));

		setContentView(root);
	}

		@Override
	public final void onResume() {
		super.onResume();
		resumed = true;
		startNanos = 0;
		// Choreographer runs a posted frame callback once, so FrameAnimator must post itself again
		// to keep the animation going.
		Choreographer.getInstance().postFrameCallback(frameCallback);
	}

		@Override
	public final void onPause() {
		super.onPause();
		resumed = false;
	}

	/**
	 * Rounds to whole pixels: at density 2.75, dp(10) = 27.5, which rounds to 28.
	 */
	public final int dp(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }
}

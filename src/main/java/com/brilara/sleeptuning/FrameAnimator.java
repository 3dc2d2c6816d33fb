/*
 * Runs the per-frame animation for six activity screens from one Choreographer callback, picking a
 * branch by the screen number given at construction; any number other than 0 to 4 falls to the
 * MorningPage branch. Each branch casts the shared activity to its own type and stops when that
 * activity's run flag is off or the activity is finishing or destroyed. Otherwise it measures
 * elapsed time from a start stamp that the first frame stores on the activity. It then pushes
 * spring settings, frame numbers, alphas and text colors into that activity's views and reposts
 * itself, so one postFrameCallback keeps the loop running. EndState stops after 15 s; DemoFlow and
 * GuideFlow hand off to EndState after 45 s.
 */
package com.brilara.sleeptuning;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Choreographer;

import androidx.core.widget.ImageViewCompat;

/**
 * Shared Choreographer frame callback for animation Activities.
 * Each instance handles the per-frame logic for its corresponding Activity screen,
 * with wave configs, color ramps, and text transitions.
 */
public final class FrameAnimator implements Choreographer.FrameCallback {
	public final int screen;
	/**
	 * Cast in doFrame to the type matching screen; a mismatched pair throws ClassCastException on
	 * the first frame.
	 */
	public final BaseActivity activity;

	public FrameAnimator(BaseActivity activity, int screen) {
		this.screen = screen;
		this.activity = activity;
	}

	@Override
	public final void doFrame(long nanos) {
		switch(screen) {

		case 0: { // BciEntry
			final BciEntryActivity h = (BciEntryActivity)activity;
			if(!h.resumed || h.isFinishing() || h.isDestroyed()) break;
			long now = nanos / 1000000L;
			// A zero stamp means no frame has run yet, so the first frame stores its own time and
			// starts at frame 0.
			if(h.lastTimeMs == 0) h.lastTimeMs = now;
			int frame = (int)((now - h.lastTimeMs) * 30 / 1000);
			float t = frame / 30f;
			// Sine with a 3-second period: tension peaks at 358 at t = 0.75 s and bottoms at 322
			// at t = 2.25 s.
			float mod = (float)Math.sin(2 * Math.PI * t / 3);

			SpringConfig cfg = new SpringConfig();
			cfg.tension = mod * 18.0f + 340;
			cfg.friction = 2.5f;
			cfg.drag = 0.05f;
			cfg.bounce = 0.65f;
			cfg.threshold = 0.3f;
			cfg.offset = 0;
			h.waveView.setConfig(cfg);
			h.waveView.setFrame(frame);

			if(!h.fadeDisabled) {
				float subP = BciEntryActivity.progressBetween(t, 0.5f, 1.5f);
				if(h.titleText != null) h.titleText.setTextColor(
						Color.argb((int)(subP * 255), 138, 175, 204));

				// When progressBetween reaches 1 this is (int)(0.72 × 255) = 183, so the status
				// text stays near 72% opacity at most.
				int statusA = (int)(BciEntryActivity.progressBetween(t, 1.5f, 3.0f) * 0.72f * 255);
				// Only fade in while the status text is still white and no more opaque than this frame's fade
				if(h.statusText != null
						&& (h.statusText.getTextColors().getDefaultColor() | 0xFF000000) == Color.WHITE
						&& Color.alpha(h.statusText.getTextColors().getDefaultColor()) <= statusA) {
					// Once the status text holds any other color, set elsewhere, this fade
					// leaves it untouched.
					h.statusText.setTextColor(Color.argb(statusA, 255, 255, 255));
					if(h.iconView != null) ImageViewCompat.setImageTintList(h.iconView, ColorStateList.valueOf(Color.argb(statusA, 255, 220, 0)));
				}

				float btnP = BciEntryActivity.progressBetween(t, 2.5f, 4.0f) * 0.36f;
				if(h.actionText != null) h.actionText.setTextColor(
						Color.argb((int)(btnP * 255), 110, 110, 110));
			}

			// Reposting keeps the loop alive; the guard at the top ends it by breaking before this
			// point.
			Choreographer.getInstance().postFrameCallback(this);
			break;
			}

		case 1: { // BciIntro
			final BciIntroActivity h = (BciIntroActivity)activity;
			if(!h.visible || h.isFinishing() || h.isDestroyed()) break;
			long now = nanos / 1000000L;
			if(h.idleSince == 0) h.idleSince = now;
			int frame = (int)((now - h.idleSince) * 30 / 1000);
			float t = frame / 30f;

			float tension = 340;
			// Two unrelated slow sines give noise of at most 0.2 in magnitude, so friction stays
			// between 4 and 5.6.
			float noise = (float)(Math.sin(t * 1.23 + 0.5) * 0.08 + Math.sin(t * 0.37 + 1.1) * 0.12);
			float mod = (float)Math.sin(2 * Math.PI * t / 3);
			float frAmt = 8.0f;
			float friction = 4.0f + Math.abs(noise) * frAmt;
			tension += mod * 16.0f;

			SpringConfig cfg = new SpringConfig();
			cfg.tension = tension;
			cfg.friction = friction;
			cfg.drag = 0.05f;
			cfg.bounce = 0.62f;
			cfg.threshold = 0.28f;
			cfg.offset = 0;
			h.waveView.setConfig(cfg);
			h.waveView.setFrame(frame);

			float titleP = BciIntroActivity.rampProgress(t, 0.5f, 1.5f);
			if(h.titleView != null) h.titleView.setTextColor(
					Color.argb((int)(titleP * 255), 184, 212, 232));

			float subP = BciIntroActivity.rampProgress(t, 1.5f, 2.5f);
			if(h.subtitleView != null) h.subtitleView.setTextColor(
					Color.argb((int)(subP * 255), 138, 175, 204));

			if(!h.reconnecting) {
				float eegP = BciIntroActivity.rampProgress(t, 2.5f, 4.0f) * 0.72f;
				int eegA = (int)(eegP * 255);
				if(h.statusText != null) h.statusText.setTextColor(Color.argb(eegA, 255, 255, 255));
				if(h.statusIcon != null) ImageViewCompat.setImageTintList(h.statusIcon, ColorStateList.valueOf(Color.argb(eegA, 255, 220, 0)));

				// The color for this frame was already written above, so the last status write
				// happens at t ≥ 4 s, the end of the fade window; later frames skip the status
				// text and icon.
				if(t >= 4.0f) h.reconnecting = true;
			}

			float btnP = BciIntroActivity.rampProgress(t, 3.5f, 5.0f) * 0.36f;
			if(h.startButton != null) h.startButton.setTextColor(
					Color.argb((int)(btnP * 255), 110, 110, 110));

			Choreographer.getInstance().postFrameCallback(this);
			break;
			}

		case 2: { // DemoFlow
			final DemoFlowActivity h = (DemoFlowActivity)activity;
			if(!h.running || h.isFinishing() || h.isDestroyed()) break;
			long now = nanos / 1000000L;
			if(h.lastFrameTime == 0) h.lastFrameTime = now;
			int frame = (int)((now - h.lastFrameTime) * 30 / 1000);
			int frameRate = 30;

			// 45-second cycle: 1350 frames at 30fps.
			// After cycle completes, launch EndState.
			if(frame >= 30 * 45 || h.ready) {
				h.running = false;
				h.startActivity(new Intent(h, EndStateActivity.class));
				h.overridePendingTransition(0, 0);
				h.finish();
				break;
			}

			float t = (float)frame / frameRate;
			// Eases from 0 toward 1 (at t = 5 s it is 1 − e⁻¹ ≈ 0.63) and later scales the
			// threshold.
			float opacity = Math.min(1, 1 - (float)Math.exp(-0.2f * t));
			if(opacity < 0) opacity = 0;

			float freq;
			// Friction rises from 80 to 160 over 3 s, then moves toward 50 by 15 s with up to ±28%
			// wobble from two multiplied sines. After that it decays as 50·e^(−0.4(t−15)) down to
			// a floor of 2, which is about 6.8 at t = 20 s.
			if(t < 3) freq = DemoFlowActivity.lerp(80, 160, t / 3);
			else if(t < 15) freq = DemoFlowActivity.lerp(160, 50, (t - 3) / 12)
					* (1 + 0.28f * (float)(Math.sin(t * 2.7) * Math.sin(t * 1.3 + 0.5)));
			else freq = Math.max(2, (float)Math.exp((t - 15) * -0.4f) * 50);
			float rad;
			// Drag rises from 1.86 to 3.2 by 5 s and falls to 1.5 by 15 s, then decays as
			// 1.5·e^(−0.18(t−15)) down to a floor of 0.06.
			if(t < 5) rad = DemoFlowActivity.lerp(1.86f, 3.2f, t / 5);
			else if(t < 15) rad = DemoFlowActivity.lerp(3.2f, 1.5f, (t - 5) / 10);
			else rad = Math.max(0.06f, (float)Math.exp((t - 15) * -0.18f) * 1.5f);
			float scale = 1.3f;
			if(t >= 22) {
				if(t < 30) scale = DemoFlowActivity.lerp(1.3f, 1, (t - 22) / 8);
				else scale = 1;
			}
			float tension = 340;
			// From 28 s, ramp climbs from 0 to 1 over 8 s. It scales a tension swing of up to ±22
			// whose phase grows with the log of elapsed time, so the swing slows as t rises, and
			// it cuts friction by up to 40%.
			if(t >= 28) {
				float ramp = Math.min(1, (t - 28) / 8);
				float spiral = (float)(Math.log((t - 28.0) * 2.0 / 15.0 + 1.0) * 47.12388980384689);
				tension += 22 * ramp * (float)Math.sin(spiral);
				freq *= (1 - ramp * 0.4f);
			}
			SpringConfig cfg = new SpringConfig();
			cfg.tension = tension;
			cfg.friction = freq;
			cfg.drag = rad;
			cfg.scale = scale;
			// On the 1,350-frame cycle, the breakpoints 1/9, 1/3, 2/3 and 0.92 fall at frames 150,
			// 450, 900 and 1,242 (5, 15, 30 and 41.4 s). Bounce holds at 0.72 between the last
			// two, then drops to 0 by the end.
			float progress = (float)frame / 1350;
			float bounceLevel = progress < 0.11111111f
					? DemoFlowActivity.lerp(0.22f, 0.32f, progress / 0.11111111f)
					: progress < 0.33333334f
					? DemoFlowActivity.lerp(0.32f, 0.58f, (progress - 0.11111111f) / 0.22222224f)
					: progress < 0.6666667f
					? DemoFlowActivity.lerp(0.58f, 0.72f, (progress - 0.33333334f) / 0.33333334f)
					: progress < 0.92f
					? 0.72f
					: DemoFlowActivity.lerp(0.72f, 0f, (progress - 0.92f) / 0.08f);
			cfg.bounce = bounceLevel;
			cfg.threshold = opacity * 0.35f;
			// Offset is 0 through frame 900 (30 s); after that its lerp fraction grows over 450
			// frames, and frame 1,125 passes 0.5.
			cfg.offset = frame <= 30 * 30 ? 0 : DemoFlowActivity.lerp(0, 80, (float)(frame - 30 * 30) / (15 * 30));
			h.waveView.setConfig(cfg);
			h.waveView.setFrame(frame);

			Choreographer.getInstance().postFrameCallback(this);
			break;
			}

		case 3: { // EndState
			final EndStateActivity h = (EndStateActivity)activity;
			if(!h.resumed || h.isFinishing() || h.isDestroyed()) break;
			long now = nanos / 1000000L;
			if(h.frameStartNanos == 0) h.frameStartNanos = now;
			int frame = (int)((now - h.frameStartNanos) * 30 / 1000);

			float t = frame / 30f;
			// Content slide with quadratic ease-out
			float slideStart = 0;
			float slideEnd = -140;
			float slideTotal = 15f;
			// With s = min(1, t/15), mapped = 1 − (1 − s)². At t = 7.5 s that is 0.75, so contentY
			// is −105 dp, and it reaches −140 dp at 15 s.
			float slideLocal = Math.min(1, t / slideTotal);
			float slideP = 1 - slideLocal;
			float slideMapped = Math.max(0, Math.min(1, 1 - slideP * slideP));
			float contentY = slideStart + (slideEnd - slideStart) * slideMapped;

			float scale = 1;
			if(h.contentView != null) {
				h.contentView.setTranslationY(contentY * h.getResources().getDisplayMetrics().density);

				// Over the last 3 s of the slide, scale grows from 1 to 1.3 and the footer fades
				// in with the same progress.
				if(t > 12) {
					float scaleP = Math.min(1, (t - 12) / 3);
					scale = 1 + scaleP * 0.3f;
					h.contentView.setScaleX(scale);
					h.contentView.setScaleY(scale);
					if(h.footerView != null) h.footerView.setAlpha(scaleP);
				}
			}

			// Title + subtitle color fronts
			float titleP = EndStateActivity.progressBetween(t, 1.5f, 3.0f);
			h.titleView.setTextColor(Color.argb((int)(titleP * 255), 184, 212, 232));
			float subP = EndStateActivity.progressBetween(t, 3.5f, 5.0f);
			// The fade-in is multiplied by one minus a fade-out, so the subtitle appears between
			// 3.5 and 5 s and disappears between 8 and 10 s.
			float sub2Mod = subP * (1 - EndStateActivity.progressBetween(t, 8.0f, 10.0f));
			h.subtitleView.setTextColor(Color.argb((int)(sub2Mod * 255), 138, 175, 204));

			if(h.showFullFlow) {
				if(h.startButton != null) {
					float p = EndStateActivity.progressBetween(t, 6.0f, 7.5f);
					h.startButton.setTextColor(Color.argb((int)(p * 255), 255, 255, 255));
				}
				if(h.laterButton != null) {
					float p = EndStateActivity.progressBetween(t, 7.8f, 9.3f) * 0.55f;
					h.laterButton.setTextColor(Color.argb((int)(p * 255), 210, 220, 230));
				}
			} else {
				float a1 = EndStateActivity.progressBetween(t, 6.0f, 7.8f) * 0.52f;
				h.primaryButton.setTextColor(Color.argb((int)(a1 * 255), 255, 255, 255));

				float a2 = EndStateActivity.progressBetween(t, 7.5f, 9.3f) * 0.38f;
				h.secondaryButton.setTextColor(Color.argb((int)(a2 * 255), 0, 251, 255));

				if(!h.demoStarted) {
					float a3 = EndStateActivity.progressBetween(t, 9.0f, 10.8f) * 0.26f;
					h.tertiaryButton.setTextColor(Color.argb((int)(a3 * 255), 150, 150, 150));
				}
			}

			// This branch stops without leaving the screen. The first frame at or past 450 still
			// runs in full, and every ramp above has ended by 15 s, so the views keep their end
			// values.
			if(frame < 15 * 30) {
				Choreographer.getInstance().postFrameCallback(this);
			}
			break;
			}

		case 4: { // GuideFlow
			final GuideFlowActivity h = (GuideFlowActivity)activity;
			if(!h.resumed || h.isFinishing() || h.isDestroyed()) break;
			long now = nanos / 1000000L;
			if(h.startNanos == 0) h.startNanos = now;
			int frame = (int)((now - h.startNanos) * 30 / 1000);
			int frameRate = 30;

			int totalFrames = 45 * frameRate;
			// resumed is cleared before logging and launch, so completion is tracked once.
			if(frame >= totalFrames || h.userInteracted) {
				h.resumed = false;
				AnalyticsLogger.trackExperienceCount(h, "guide_completed");
				h.startActivity(new Intent(h, EndStateActivity.class));
				h.overridePendingTransition(0, 0);
				h.finish();
				break;
			}

			float t = (float)frame / frameRate;

			// Coherence rises in phases, eased in the middle phases
			float coherence;
			// Plain fractions carry coherence from 0 to 0.05 by 5 s and to 0.25 by 15 s.
			// easeInOutQuad then takes it to 0.72 by 30 s and 0.98 by 40 s, and a plain fraction
			// brings it to 1 by 45 s.
			if(t < 5) coherence = GuideFlowActivity.lerp(0, 0.05f, t / 5);
			else if(t < 15) coherence = GuideFlowActivity.lerp(0.05f, 0.25f, (t - 5) / 10);
			else if(t < 30) coherence = GuideFlowActivity.lerp(0.25f, 0.72f, GuideFlowActivity.easeInOutQuad((t - 15) / 15));
			else if(t < 40) coherence = GuideFlowActivity.lerp(0.72f, 0.98f, GuideFlowActivity.easeInOutQuad((t - 30) / 10));
			else coherence = GuideFlowActivity.lerp(0.98f, 1, (t - 40) / 5);
			// The value is truncated after scaling by 99, so the shown percent tops out at 99;
			// coherence 0.25 at 15 s shows 24.
			int percent = (int)(coherence * 99);

			h.tuningView.setCoherence(coherence);
			h.tuningView.setFrame(frame);

			// Counter, info and caption fade in together between 2 and 4 s; info and caption stop
			// at 0.65 and 0.45 alpha.
			float counterFade = Math.max(0, Math.min(1, (t - 2) / 2));
			h.clockView.setAlpha(counterFade);
			h.infoView.setAlpha(counterFade * 0.65f);
			h.captionView.setAlpha(counterFade * 0.45f);
			h.clockView.setText(String.valueOf(percent));
			int ct = (int)GuideFlowActivity.lerp(255, 200, coherence);
			int cg = (int)GuideFlowActivity.lerp(255, 240, coherence);
			int cb = (int)GuideFlowActivity.lerp(255, 255, coherence);
			h.clockView.setTextColor(Color.argb((int)(counterFade * 255), ct, cg, cb));

			String label = null;
			String subLabel = "";
			float labelStart = 0;
			float labelEnd = 0;
			// Four windows run back to back from 3 s; before 3 s nothing matches and both texts
			// are hidden. The strings are read from resources on every frame.
			if(t >= 3 && t < 12) {
				label = h.getString(R.string.guide_label_body);
				labelStart = 3; labelEnd = 12;
			} else if(t >= 12 && t < 25) {
				label = h.getString(R.string.guide_label_shallow);
				subLabel = h.getString(R.string.guide_sub_shallow);
				labelStart = 12; labelEnd = 25;
			} else if(t >= 25 && t < 38) {
				label = h.getString(R.string.guide_label_deep);
				labelStart = 25; labelEnd = 38;
			} else if(t >= 38 && t <= 45) {
				label = h.getString(R.string.guide_label_done);
				labelStart = 38; labelEnd = 45;
			}

			if(label != null) {
				h.titleView.setText(label);
				float p = t - labelStart, total = labelEnd - labelStart;
				// The label fades in over the first second of its window and out over the last. In
				// the 12 to 25 s window at t = 24.5, p = 12.5 > 12, so alpha is 25 − 24.5 = 0.5.
				float fade = p < 1 ? p
						: p > total - 1 ? labelEnd - t : 1;
				h.titleView.setAlpha(fade);
				h.subtitleView.setText(subLabel);
				// Sub label fades in slightly after the main label
				float subFade = 0;
				if(!subLabel.isEmpty()) {
					// Only the shallow window has a sub label. Its fade starts 0.6 s after the
					// window opens and ends with it, so at t = 13.1 its alpha is 0.5.
					float subStart = labelStart + 0.6f;
					float sp = t - subStart;
					subFade = sp < 1 ? sp : sp > labelEnd - subStart - 1 ? labelEnd - t : 1;
				}
				h.subtitleView.setAlpha(subFade);
			} else {
				h.titleView.setAlpha(0);
				h.subtitleView.setAlpha(0);
			}

			Choreographer.getInstance().postFrameCallback(this);
			break;
			}

		default: { // MorningPage
			final MorningPageActivity h = (MorningPageActivity)activity;
			if(!h.resumed || h.isFinishing() || h.isDestroyed()) break;
			long now = nanos / 1000000L;
			if(h.lastFrameTime == 0) h.lastFrameTime = now;
			float breathScale;
			float glowAlpha;
			// Started: a 2 s period with ±8% scale and glow between 0.70 and 1. Not started: an 8
			// s period with ±2% scale and glow between 0.84 and 1.
			if(h.started) {
				float phase = (float)((now - h.startTime) * 2 * Math.PI / 2000f);
				breathScale = 1f + (float)Math.sin(phase) * 0.08f;
				glowAlpha = 0.85f + (float)Math.sin(phase) * 0.15f;
			} else {
				float phase = (float)((now - h.lastFrameTime) * 2 * Math.PI / 8000f);
				breathScale = 1f + (float)Math.sin(phase) * 0.02f;
				glowAlpha = 0.92f + (float)Math.sin(phase) * 0.08f;
			}
			if(h.circleContainer != null) {
				h.circleContainer.setScaleX(breathScale);
				h.circleContainer.setScaleY(breathScale);
			}
			if(h.glowCircle != null) {
				float ga = glowAlpha;
				if(ga < 0) ga = 0;
				else if(ga > 1) ga = 1;
				h.glowCircle.setAlpha(ga);
			}

			// This loop sets lastFrameTime only once and never advances it, so the text fades time
			// from the first frame rather than from startTime.
			long total = now - h.lastFrameTime;
			float t = (float)total / 1000f;
			// Fades are staggered: title 1 to 2 s, subtitle 2 to 3 s, body 3 to 4.5 s capped at
			// 0.9, hint 4 to 5.5 s at 0.48, upgrade hint 5.5 to 7 s at 0.55, and the button 1.5 to
			// 2.5 s at 0.85.
			float titleP = MorningPageActivity.smoothStep(t, 1.0f, 2.0f);
			h.titleView.setTextColor(Color.argb((int)(titleP * 255), 192, 220, 238));
			float subP = MorningPageActivity.smoothStep(t, 2.0f, 3.0f);
			h.subtitleView.setTextColor(Color.argb((int)(subP * 255), 148, 188, 215));
			float bodyP = MorningPageActivity.smoothStep(t, 3.0f, 4.5f) * 0.9f;
			h.bodyView.setTextColor(Color.argb((int)(bodyP * 255), 255, 255, 255));
			float hintP = MorningPageActivity.smoothStep(t, 4.0f, 5.5f) * 0.48f;
			h.hintView.setTextColor(Color.argb((int)(hintP * 255), 150, 170, 185));
			if(h.upgradeHintView != null) {
				float upgP = MorningPageActivity.smoothStep(t, 5.5f, 7.0f) * 0.55f;
				h.upgradeHintView.setTextColor(Color.argb((int)(upgP * 255), 130, 150, 170));
			}
			float btnP = MorningPageActivity.smoothStep(t, 1.5f, 2.5f);
			if(h.continueButton != null) {
				h.continueButton.setTextColor(Color.argb((int)(btnP * 0.85f * 255), 0, 251, 255));
			}
			Choreographer.getInstance().postFrameCallback(this);
			break;
			}
		}
	}
}

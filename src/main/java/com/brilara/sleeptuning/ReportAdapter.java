/*
 * Shows report entries as RecyclerView rows whose views are built in code. onCreateViewHolder
 * makes a padded row, with a weighted label and a chevron above a one-pixel divider, and keeps the
 * label in a LabelViewHolder. onBindViewHolder fills that label with the entry's date, an optional
 * duration and a status, and attaches an ActionClickListener carrying this adapter and the entry.
 * The item count is the size of entries, a raw list whose items are read as DatedFile.
 */
package com.brilara.sleeptuning;

import androidx.recyclerview.widget.RecyclerView;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.handlers.ActionClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * List adapter for the report entries.
 * Each row shows the date, the optional duration in hours and the report status,
 * followed by a chevron and a bottom divider.
 */
public final class ReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public final ReportCenterActivity reportActivity;
	public final ArrayList entries = new ArrayList();

	public ReportAdapter(ReportCenterActivity activity) {
		reportActivity = activity;
	}

	@Override
	public final int getItemCount() {
		return entries.size();
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Both casts assume every holder comes from onCreateViewHolder() and every entry is a DatedFile.
		final LabelViewHolder vh = (LabelViewHolder)holder;
		final DatedFile df = (DatedFile)entries.get(position);
		Context context = vh.itemView.getContext();

		// Locale.US keeps the digits and separators the same on every device locale.
		String dateStr = new SimpleDateFormat("yy-MM-dd", Locale.US)
				.format(new Date(df.timestampMillis));
		StringBuilder sb = new StringBuilder(dateStr);

		// kind is read as minutes and shown as hours rounded to a tenth: 450 gives "7.5h". A whole
		// result such as 480 gives 8.0 and is built by appending ".0h" to the integer 8. Zero or
		// negative kind shows no duration.
		if(df.kind > 0) {
			sb.append("  ");
			double hours = (double)df.kind / 60d;
			double rounded = Math.round(hours * 10d) / 10d;
			String durStr = rounded == Math.floor(rounded)
					? SleepUtils.appendIntAndString(new StringBuilder(),
							(int)rounded, ".0h").toString()
					: String.format(Locale.US, "%.1fh", rounded);
			sb.append(durStr);
		}

		if(df.label != null) {
			String status;
			// The report counts as ready only when its file exists and holds at least 1,024 bytes;
			// a smaller or missing file shows the generating status.
			if(df.file.exists() && df.file.length() >= 1024L) {
				status = context.getString(R.string.viewing_report);
			} else {
				status = context.getString(R.string.generating_report);
			}
			sb.append("  ").append(status);
		} else {
			sb.append("  ").append(context.getString(R.string.go_to_sync));
		}

		vh.label.setText(sb.toString());

		// Set on every bind, so a recycled row never keeps the listener of an earlier entry.
		vh.itemView.setOnClickListener(new ActionClickListener(3, this, df));
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		// Paddings are given in dp and scaled by density: at 2.0, 12, 14 and 8 dp become 24, 28
		// and 16 px.
		int hPad = Math.round(12 * reportActivity.getResources().getDisplayMetrics().density);
		int vPad = Math.round(14 * reportActivity.getResources().getDisplayMetrics().density);
		int arrowPad = Math.round(8 * reportActivity.getResources().getDisplayMetrics().density);

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(hPad, vPad, hPad, vPad);

		TextView labelTV = new TextView(context);
		// onCreateViewHolder() finds the label again through this tag after wrapping, so it must match the
		// findViewWithTag lookup below.
		labelTV.setTag("line");
		labelTV.setTextColor(Color.WHITE);
		labelTV.setTextSize(13);
		// Zero width with weight 1 lets the label take all the width the chevron leaves.
		LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		labelTV.setLayoutParams(labelLp);

		TextView arrowTV = new TextView(context);
		arrowTV.setText("\u203A");
		arrowTV.setTextColor(Color.parseColor("#03DAC5"));
		arrowTV.setTextSize(20);
		arrowTV.setPadding(arrowPad, 0, 0, 0);

		row.addView(labelTV);
		row.addView(arrowTV);

		View divider = new View(context);
		divider.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 1));
		divider.setBackgroundColor(Color.parseColor("#1AFFFFFF"));

		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setClickable(true);
		container.setFocusable(true);
		// Resolves the theme's selectableItemBackground so the whole row shows press feedback.
		TypedValue tv = new TypedValue();
		context.getTheme().resolveAttribute(
				android.R.attr.selectableItemBackground, tv, true);
		container.setBackgroundResource(tv.resourceId);

		container.addView(row);
		container.addView(divider);

		LabelViewHolder vh = new LabelViewHolder(container);
		vh.label = (TextView)container.findViewWithTag("line");
		return vh;
	}
}

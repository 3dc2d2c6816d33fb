/*
 * Serves several unrelated roles chosen by the constructor, and each role reads the shared host
 * and bits fields its own way. As a dialog builder, host holds alert.AlertDialogParams and bits
 * holds the theme id. As a ten-slot int store, bits marks the written slots. It can also wrap a
 * logging.Entry array, act as a bottom-sheet action that passes bits to setState, or act as an
 * update callback that reads host as an activity. A method whose cast of host does not match the
 * constructor used throws ClassCastException.
 */
package app.billing;

import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.ListAdapter;


import app.akp.UpdateCallback;
import com.brilara.sleeptuning.DeepSleepActivity;
import com.brilara.sleeptuning.DeepSleepProActivity;
import com.brilara.sleeptuning.NeuralForegroundService;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import closedloop.ControllerConfig;
import model.UpdateResult;
import sheet.SheetViewAction;

public final class AlertDialogBuilder implements SheetViewAction, UpdateCallback {

	/**
	 * Role tag; onResult treats 4 as DeepSleepActivity and every other value as
	 * DeepSleepProActivity.
	 */
	public int kind;

	public int bits;

	public final Object host;

	public AlertDialogBuilder(Object host, int bits, int kind) {
		this.kind = kind;
		this.host = host;
		this.bits = bits;
	}

	public AlertDialogBuilder() {
		super();
		bits = 0;
		host = new int[10];
		kind = 2;
	}

	public AlertDialogBuilder(int bits, logging.Entry[] allBaseProductIds) {
		super();
		kind = 1;
		this.bits = bits;
		host = allBaseProductIds;
	}

	/**
	 * bits keeps themeResId as passed, and buildDialog hands it to the Material builder, while the
	 * wrapper uses the resolved theme; for example 0 themes the wrapper with the context's
	 * alertDialogTheme but leaves bits at 0.
	 */
	public AlertDialogBuilder(android.content.Context context, int themeResId) {
		super();
		this.kind = 6;
		ContextThemeWrapper themedWrapper =
				new ContextThemeWrapper(context, resolveDialogTheme(context, themeResId));
		this.host = new alert.AlertDialogParams(themedWrapper);
		this.bits = themeResId;
	}

	public AlertDialogBuilder(android.content.Context context) {
		// The theme is resolved before delegating, so bits holds the resolved id; an id with a
		// nonzero top byte passes through the second resolve unchanged.
		this(context, resolveDialogTheme(context, 0));
		this.kind = 6;
	}

	/**
	 * Copies each non-null field from params into a MaterialAlertDialogBuilder, so unset fields
	 * keep the builder's defaults, then creates the dialog without showing it. A custom title view
	 * replaces both title and icon.
	 */
	public androidx.appcompat.app.AlertDialog buildDialog() {
		alert.AlertDialogParams p = (alert.AlertDialogParams) this.host;
		com.google.android.material.dialog.MaterialAlertDialogBuilder b =
				new com.google.android.material.dialog.MaterialAlertDialogBuilder(p.context, this.bits);
		if (p.customTitleView != null) {
			b.setCustomTitle(p.customTitleView);
		} else {
			if (p.title != null) {
				b.setTitle(p.title);
			}
			if (p.icon != null) {
				b.setIcon(p.icon);
			}
		}
		if (p.message != null) {
			b.setMessage(p.message);
		}
		if (p.positiveText != null) {
			b.setPositiveButton(p.positiveText, p.positiveListener);
		}
		if (p.negativeText != null) {
			b.setNegativeButton(p.negativeText, p.negativeListener);
		}
		// An adapter wins over a plain items array; singleChoice then selects the radio-list form
		// with checkedItem preselected.
		if (p.adapter != null) {
			if (p.singleChoice) {
				b.setSingleChoiceItems((ListAdapter) p.adapter, p.checkedItem, p.itemClickListener);
			} else {
				b.setAdapter((ListAdapter) p.adapter, p.itemClickListener);
			}
		} else if (p.items != null) {
			if (p.singleChoice) {
				b.setSingleChoiceItems(p.items, p.checkedItem, p.itemClickListener);
			} else {
				b.setItems(p.items, p.itemClickListener);
			}
		}
		if (p.view != null) {
			b.setView(p.view);
		}
		// Unlike the other fields, cancelable and the cancel listener are applied even when false
		// or null.
		b.setCancelable(p.cancelable);
		b.setOnCancelListener(p.cancelListener);
		if (p.keyListener != null) {
			b.setOnKeyListener(p.keyListener);
		}
		androidx.appcompat.app.AlertDialog dialog = b.create();
		if (p.cancelable) {
			dialog.setCanceledOnTouchOutside(true);
		}
		return dialog;
	}

	/** The theme as given, or the context's alertDialogTheme when it is not a resource id. */
	private static int resolveDialogTheme(android.content.Context context, int resId) {
		// Resource ids carry their package in the top byte, so any nonzero top byte counts as an
		// explicit theme: 0x7f0a0001 is returned as is, while 0 falls through to the attribute
		// lookup.
		if (((resId >>> 24) & 0xFF) >= 1) {
			return resId;
		}
		android.util.TypedValue outValue = new android.util.TypedValue();
		context.getTheme().resolveAttribute(androidx.appcompat.R.attr.alertDialogTheme, outValue, true);
		return outValue.resourceId;
	}

	public void show2() {
		buildDialog().show();
	}

	/** Builds the dialog, shows it and returns it. */
	public androidx.appcompat.app.AlertDialog show() {
		androidx.appcompat.app.AlertDialog dialog = buildDialog();
		dialog.show();
		return dialog;
	}

	/**
	 * The label is read from the themed context immediately; buildDialog adds the button only when
	 * this text is non-null.
	 */
	public void setNegativeButton(int id, android.content.DialogInterface.OnClickListener listener) {
		alert.AlertDialogParams p = (alert.AlertDialogParams) this.host;
		p.negativeText = p.context.getText(id);
		p.negativeListener = listener;
	}

	public void setPositiveButton(int id, android.content.DialogInterface.OnClickListener listener) {
		alert.AlertDialogParams p = (alert.AlertDialogParams) this.host;
		p.positiveText = p.context.getText(id);
		p.positiveListener = listener;
	}

	public void setTitleRes(int id) {
		alert.AlertDialogParams p = (alert.AlertDialogParams) this.host;
		p.title = p.context.getText(id);
	}

	public void setMessageRes(int id) {
		alert.AlertDialogParams p = (alert.AlertDialogParams) this.host;
		p.message = p.context.getText(id);
	}

	/**
	 * Tests one bit of bits; with bits 0b101, index 2 gives true and index 1 gives false.
	 */
	public boolean hasFlag(int index) {
		return (1 << index & bits) != 0;
	}

	/**
	 * Indexes past the array end are ignored without marking; otherwise the slot's bit is set
	 * before storing, so setItem(3, 42) on a fresh store makes bits 8 and hasFlag(3) true.
	 */
	public void setItem(int index, int value) {
		int[] arr = (int[]) this.host;
		if (index >= arr.length) return;
		this.bits = this.bits | (1 << index);
		arr[index] = value;
	}

	private void logInfo(String msg) {
	}

	private void logWarning(String msg) {
	}

	@Override
	public void onResult(UpdateResult result) {
		// Both branches read the activity's service and log a warning; only the default branch
		// also passes result.value, which must be a ControllerConfig, to applySessionParams.
		switch (this.kind) {
			case 4: {
				NeuralForegroundService service =
						((DeepSleepActivity) this.host)
								.service;
				Log.w("DeepSleepActivity",
						"onLoaded \u65f6 Controller \u5df2\u4e0d\u5b58\u5728\uff0c" +
								"\u8df3\u8fc7\u6ce8\u5165");
				break;
			}
			default: {
				NeuralForegroundService service =
						((DeepSleepProActivity) this.host)
								.service;
				Log.w("DeepSleepProActivity",
						"onLoaded \u65f6 DeepSleepController " +
								"\u5df2\u4e0d\u5b58\u5728\uff0c\u8df3\u8fc7\u6ce8\u5165");
				if (service != null) {
					ControllerConfig config =
							(ControllerConfig) result.value;
					if (config != null) {
						service.applySessionParams(config);
					}
				}
				break;
			}
		}
	}

	@Override
	public void onFailure(String errorType) {
		int kind = this.kind;
	}

	/**
	 * bits is passed unchanged to setState, and the method always reports true.
	 */
	@Override
	public boolean perform(android.view.View v) {
		((BottomSheetBehavior<?>) this.host)
				.setState(this.bits);
		return true;
	}
}

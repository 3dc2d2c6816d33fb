package app.billing;

import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertController$RecycleListView;

import app.akp.UpdateCallback;
import com.brilara.sleeptuning.DeepSleepActivity;
import com.brilara.sleeptuning.DeepSleepProActivity;
import com.brilara.sleeptuning.NeuralForegroundService;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import closedloop.ControllerConfig;
import model.UpdateResult;
import sheet.SheetViewAction;

/**
 * kind decides what host holds. kind 6 holds AlertDialogParams, kind 2 an int[10], and kind 1 an
 * Entry[]. Otherwise host is the object given: DeepSleepActivity for kind 4 in onResult,
 * DeepSleepProActivity for other kinds, or a BottomSheetBehavior for perform.
 */
public final class AlertDialogBuilder implements SheetViewAction, UpdateCallback {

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

	public AlertDialogBuilder(android.content.Context context, int themeResId) {
		super();
		this.kind = 6;
		ContextThemeWrapper themedWrapper =
				new ContextThemeWrapper(context, alert.ThemedAlertDialog.resolveDialogTheme(context, themeResId));
		this.host = new alert.AlertDialogParams(themedWrapper);
		this.bits = themeResId;
	}

	public AlertDialogBuilder(android.content.Context context) {
		this(context, alert.ThemedAlertDialog.resolveDialogTheme(context, 0));
		this.kind = 6;
	}

	/**
	 * Valid only on kind 6 builders; any other host fails the cast. A custom title view replaces
	 * both the title and the icon.
	 */
	public alert.ThemedAlertDialog buildDialog() {
		int resId = this.bits;
		alert.AlertDialogParams p = (alert.AlertDialogParams) this.host;
		alert.ThemedAlertDialog dialog = new alert.ThemedAlertDialog(p.context, resId);
		final alert.DialogController controller = dialog.controller;
		if (p.customTitleView != null) {
			controller.customTitleView = p.customTitleView;
		} else {
			if (p.title != null) {
				controller.title = p.title;
				TextView tvMsg = controller.titleView;
				if (tvMsg != null) {
					tvMsg.setText(p.title);
				}
			}
			android.graphics.drawable.Drawable icon = p.icon;
			if (icon != null) {
				controller.icon = icon;
				android.widget.ImageView iv = controller.iconView;
				if (iv != null) {
					iv.setVisibility(0);
					iv.setImageDrawable(icon);
				}
			}
		}
		if (p.message != null) {
			controller.message = p.message;
			TextView tvTitle = controller.messageView;
			if (tvTitle != null) {
				tvTitle.setText(p.message);
			}
		}
		if (p.positiveText != null) {
			controller.setButton(
					android.content.DialogInterface.BUTTON_POSITIVE,
					p.positiveText, p.positiveListener);
		}
		if (p.negativeText != null) {
			controller.setButton(
					android.content.DialogInterface.BUTTON_NEGATIVE,
					p.negativeText, p.negativeListener);
		}
		// A supplied adapter takes precedence over items.
		if (p.items != null || p.adapter != null) {
			AlertController$RecycleListView listView =
					(AlertController$RecycleListView)
							p.inflater.inflate(controller.listLayout, null);
			int itemLayout = p.singleChoice
					? controller.singleChoiceItemLayout
					: controller.listItemLayout;
			ListAdapter adapter = (ListAdapter) p.adapter;
			if (adapter == null) {
				adapter = new alert.ChoiceItemAdapter(
						p.context, itemLayout, android.R.id.text1, p.items);
			}
			controller.adapter = adapter;
			controller.checkedItem = p.checkedItem;
			if (p.itemClickListener != null) {
				listView.setOnItemClickListener(
						new alert.ItemClickHandler(p, controller));
			}
			if (p.singleChoice) {
				// 1 is ListView.CHOICE_MODE_SINGLE.
				listView.setChoiceMode(1);
			}
			controller.listView = listView;
		}
		if (p.view != null) {
			controller.view = p.view;
			controller.viewSpacingSpecified = false;
		}
		dialog.setCancelable(p.cancelable);
		// Cancelable also enables cancel on touch outside. A non-cancelable dialog keeps the
		// default.
		if (p.cancelable) {
			dialog.setCanceledOnTouchOutside(true);
		}
		dialog.setOnCancelListener(p.cancelListener);
		// The dismiss listener is always cleared.
		dialog.setOnDismissListener(null);
		input.DialogKeyListener km = p.keyListener;
		if (km != null) {
			dialog.setOnKeyListener(km);
		}
		return dialog;
	}

	public void show2() {
		buildDialog().show();
	}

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
		p.message = p.context.getText(id);
	}

	public void setMessageRes(int id) {
		alert.AlertDialogParams p = (alert.AlertDialogParams) this.host;
		p.title = p.context.getText(id);
	}

	/**
	 * For bits 0b101, hasFlag(0) and hasFlag(2) are true. Java masks shift distances to 0..31, so
	 * index 32 tests bit 0.
	 */
	public boolean hasFlag(int index) {
		return (1 << index & bits) != 0;
	}

	/**
	 * Indexes at or past the array length are ignored. setItem(3, 7) sets bits |= 8 and stores
	 * arr[3] = 7.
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
		// kind 4 only logs. Other kinds apply result.value as a ControllerConfig when both the
		// service and the value are non-null.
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
	 * bits is passed unchanged to B, and the method always reports true.
	 */
	@Override
	public boolean perform(android.view.View v) {
		((BottomSheetBehavior<?>) this.host)
				.B(this.bits);
		return true;
	}
}

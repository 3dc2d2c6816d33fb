/*
 * Manages the bottom panel listing products. rebuildList clears and fills a LinearLayout with one
 * row per product, then slides the panel up. hidePanel and dismissWith slide it down and hand the
 * current selection to a runnable. panelOpen tracks which state the panel is in, and rebuildList
 * works as a toggle. The selection list and product list come from the ProductDrawerController
 * held in slotState. A second constructor reuses the same untyped fields for an asset job: an
 * executor, a result callback, an asset name, an output file and a byte table picked by API level.
 */
package com.brilara.sleeptuning;

import android.view.Gravity;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

import app.handlers.SwitchRunnable;
import app.handlers.SleepTask;
import sorting.SortComparator;
import tasksupport.ByteKeyTable;
import com.brilara.sleeptuning.ResultCallback;
import tasksupport.SlotTaskRunnable;

/**
 * Builds the product selection panel and slides it in and out.  The second
 * constructor reuses the same fields to open an asset and to report results
 * on an executor.
 */
public final class ModalController {

    /**
     * Only flipped by rebuildList, hidePanel callers and dismissWith; animations do not update it.
     */
    public boolean panelOpen = false;

    /**
     * Each field holds a different type depending on the constructor; casts below assume the first
     * constructor unless noted.
     */
    public final Object context;
    public final Object panel;
    public final Object placeholder;
    public final Object listContainer;
    public final Object headerView;

    /**
     * Its state field holds the current selection and its host field holds all products; the
     * second constructor leaves this null.
     */
    public Object slotState;

    public Object initialState;

    public ModalController(MainActivity context, View panel, View placeholder, LinearLayout listContainer, TextView headerView, ProductDrawerController slotState, ProductDrawerController initialState) {
        this.context       = context;
        this.panel         = panel;
        this.placeholder   = placeholder;
        this.listContainer = listContainer;
        this.headerView    = headerView;
        this.slotState     = slotState;
        this.initialState  = initialState;
    }


    /**
     * Slides the panel 1500 px down over 600 ms, then runs SwitchRunnable with the current
     * selection list.
     */
    public void hidePanel() {
        // The list is captured before the animation, so the end action gets the selection as it
        // was at that moment.
        java.util.ArrayList<ProductItem> current = (java.util.ArrayList<ProductItem>) ((ProductDrawerController) slotState).state;
        ((View) panel).animate().translationY(1500f).setDuration(600)
                .withEndAction(new SwitchRunnable(4, this, current))
                .start();
    }

    /**
     * Entries with a null productId are not counted. For example, [a, b, null, c] gives 2, because
     * index 0 is skipped. Assumes index 0 is the locked first slot, which updateHeader adds back.
     */
    public static int countSelected(java.util.ArrayList<ProductItem> state) {
        int count = 0;
        // Counts entries that hold a product id, skipping index 0
        for (int i = 1; i < state.size(); i++) {
            if (state.get(i).productId != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * The user asked to use a product from its detail dialog: the panel slides away and the
     * product's start dialog opens.
     */
    public void handleProduct(ProductItem product) {
        // hidePanel does not change panelOpen, so it is cleared here.
        if (panelOpen) {
            hidePanel();
            panelOpen = false;
        }
        SleepSessionController controller = ((MainActivity) context).tuningController;
        if (controller != null) {
            controller.showStartDialog(product);
        }
    }

    /**
     * Does nothing when the panel is closed, so a second call during the slide-out cannot start
     * another animation.
     */
    public void dismissWith(ProductItem callback) {
        if (!panelOpen) return;
        panelOpen = false;
        java.util.ArrayList<ProductItem> current = (java.util.ArrayList<ProductItem>) ((ProductDrawerController) slotState).state;
        ((View) panel).animate().translationY(1500f).setDuration(600)
                .withEndAction(new SleepTask(this, current, callback, 4))
                .start();
    }

    /**
     * Acts as a toggle: when the panel is open, it slides it away instead of rebuilding.
     */
    public void rebuildList() {
        if (panelOpen) {
            hidePanel();
            panelOpen = !panelOpen;
            return;
        }
        MainActivity context = (MainActivity) this.context;
        LinearLayout listContainer = (LinearLayout) this.listContainer;
        listContainer.removeAllViews();
        java.util.ArrayList<ProductItem> slots = (java.util.ArrayList<ProductItem>) ((ProductDrawerController) slotState).host;
        java.util.ArrayList<ProductItem> current = (java.util.ArrayList<ProductItem>) ((ProductDrawerController) slotState).state;
        // Same list object as slots, so the sort below reorders the controller's host list in
        // place.
        java.util.ArrayList<ProductItem> allItems = slots;

        // The item in the first selected slot is shown checked and cannot be unchecked
        ProductItem slot1 = current.isEmpty() ? null : current.get(0);
        String slot1Id = slot1 != null ? slot1.productId : null;

        // An empty selection skips countSelected; otherwise entries after index 0 with a product
        // id are counted.
        int total = current.isEmpty() ? 0 : countSelected(current);
        updateHeader(total, slots.size());

        java.util.Collections.sort(allItems, new SortComparator(1));
        for (ProductItem item : allItems) {
            // Row: number, icon, name, tags and checkbox
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(30, 40, 30, 40);
            row.setBackgroundColor(android.graphics.Color.parseColor("#1A00FBFF"));
            TextView numView = new TextView(context);
            int num = item.displayNumber;
            // A displayNumber of 0 or less is shown as "-".
            numView.setText(String.valueOf(num > 0 ? num : "-"));
            numView.setTextColor(android.graphics.Color.WHITE);
            numView.setTextSize(12);
            numView.setGravity(Gravity.CENTER);
            numView.setMaxLines(1);
            android.widget.LinearLayout.LayoutParams numParams = new android.widget.LinearLayout.LayoutParams(48, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            numView.setLayoutParams(numParams);
            row.addView(numView);

            // Icon
            ImageView icon = new ImageView(context);
            icon.setLayoutParams(new LinearLayout.LayoutParams(80, 80));
            // Remote image without caching, otherwise the bundled icon
            String imgUrl = item.logoUrl;
            if (imgUrl != null && !imgUrl.isEmpty()) {
                Glide.with((Activity) context)
                        .load(item.logoUrl)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(icon);
            } else {
                icon.setImageResource(item.iconResId);
            }

            // Name
            TextView name = new TextView(context);
            name.setText(item.name);
            name.setTextColor(android.graphics.Color.WHITE);
            name.setPadding(40, 0, 0, 0);
            name.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            // Matches by product id, so any row with the same id as slot 0 is locked.
            boolean isLocked = item.productId != null && item.productId.equals(slot1Id);
            boolean isUnavailable = item.comingSoon;
            boolean isNew = item.isNew;

            String itemId = item.productId;
            // Position of this item among the selected ones, or -1
            int existingIndex = -1;
            // A null id never matches, leaving existingIndex at -1 and the checkbox unchecked.
            if (itemId != null) {
                for (int i = 0; i < current.size(); i++) {
                    if (itemId.equals(current.get(i).productId)) {
                        existingIndex = i;
                        break;
                    }
                }
            }

            // Checkbox
            android.widget.CheckBox cb = new android.widget.CheckBox(context);
            cb.setButtonTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#00FBFF")));

            // Unavailable wins over locked, and the continue skips the NEW and featured tags.
            if (isUnavailable) {
                // Greyed out with a status label and no checkbox
                name.setTextColor(android.graphics.Color.parseColor("#555555"));
                icon.setAlpha(0.3f);
                TextView status = new TextView(context);
                status.setText(R.string.program_unavailable);
                status.setTextColor(android.graphics.Color.parseColor("#777777"));
                status.setTextSize(11);
                status.setPadding(20, 0, 0, 0);
                row.addView(icon);
                row.addView(name);
                row.addView(status);
                row.setOnClickListener(new ItemClickListener(this, item, 0));
                listContainer.addView(row);
                continue;
            } else if (isLocked) {
                // First selected item: checked and locked
                cb.setChecked(true);
                cb.setAlpha(0.5f);
                cb.setClickable(false);
                row.setOnClickListener(new ItemClickListener(this, item, 1));
                row.setOnLongClickListener(new LongClickHandler(this, item, 0));
            } else {
                // Selectable item
                cb.setChecked(existingIndex >= 0);
                // The listener receives the row's index in the selection, or -1, as computed for
                // this rebuild.
                cb.setOnClickListener(new ProductCheckListener(this, existingIndex, current, cb, item, allItems));
                row.setOnClickListener(new ItemClickListener(this, item, 2));
                row.setOnLongClickListener(new LongClickHandler(this, item, 1));
            }

            row.addView(icon);
            row.addView(name);

            // "NEW" tag
            if (isNew) {
                TextView tag = new TextView(context);
                tag.setText("NEW");
                tag.setTextColor(android.graphics.Color.parseColor("#FFD700"));
                tag.setTextSize(11);
                tag.setPadding(0, 0, 8, 0);
                row.addView(tag);
            }

            // Tag for featured items
            if (item.recommended) {
                TextView tag = new TextView(context);
                tag.setText(R.string.invasion_stage);
                tag.setTextColor(android.graphics.Color.parseColor("#00FBFF"));
                tag.setTextSize(11);
                tag.setPadding(0, 0, 16, 0);
                row.addView(tag);
            }

            row.addView(cb);
            listContainer.addView(row);
        }

        // Hide the placeholder
        View placeholder = (View) this.placeholder;
        if (placeholder != null) {
            placeholder.setVisibility(View.GONE);
        }

        // Slide the panel in
        View panel = (View) this.panel;
        panel.setVisibility(View.VISIBLE);
        panel.setTranslationY(1500f);
        panel.animate().translationY(0)
                .setDuration(600)
                .start();

        // Rebuilding only happens when the panel was closed, so this sets it to open.
        panelOpen = !panelOpen;
    }

    public void updateHeader(int selected, int total) {
        TextView headerView = (TextView) this.headerView;
        if (headerView != null) {
            // The +1 adds back the slot at index 0 that countSelected skips, so 2 counted out of
            // 10 products shows "(3/10)".
            int displayCount = selected + 1;
            headerView.setText(((MainActivity) context).getString(R.string.library_title) + " (" + displayCount + "/" + total + ")");
        }
    }

    /**
     * Opens an asset as a stream; returns null when it cannot be opened through a file descriptor.
     */
    public FileInputStream openAssetStream(AssetManager am, String assetName) throws IOException {
        // Only FileNotFoundException is caught; other IOExceptions from opening reach the caller.
        try {
            AssetFileDescriptor afd = am.openFd(assetName);
            return afd.createInputStream();
        } catch (FileNotFoundException e) {
            // Compressed assets cannot be opened through a file descriptor
            String message = e.getMessage();
            if (message != null) {
                message.contains("compressed");
            }
            return null;
        }
    }

    /**
     * Requires context to be an Executor, as the second constructor sets it; the task gets this
     * controller, the operation code and the item.
     */
    public void runAsync(int operation, Serializable item) {
        SlotTaskRunnable task = new SlotTaskRunnable(this, operation, item);
        ((Executor) context).execute(task);
    }

    /**
     * The asset manager is not stored. slotState and initialState stay null, so panel methods
     * cannot be used on an instance built this way.
     */
    public ModalController(AssetManager assets, Executor executor, ResultCallback callback, String assetName, File outputFile) {
        this.context       = executor;
        this.panel         = callback;
        this.headerView    = assetName;
        this.listContainer = outputFile;
        // Byte table chosen by API level; null outside 24..34
        int sdk = Build.VERSION.SDK_INT;
        byte[] table = null;
        // API 24 and 25 share a table, 28 to 30 share one, and 31 to 34 share one; levels below 24
        // hit the default and keep null.
        if (sdk <= 34) {
            switch (sdk) {
                case 24:
                case 25:
                    table = ByteKeyTable.API_24;
                    break;
                case 26:
                    table = ByteKeyTable.API_26;
                    break;
                case 27:
                    table = ByteKeyTable.API_27;
                    break;
                case 28:
                case 29:
                case 30:
                    table = ByteKeyTable.API_28;
                    break;
                case 31:
                case 32:
                case 33:
                case 34:
                    table = ByteKeyTable.API_31;
                    break;
                default:
                    break;
            }
        }
        this.placeholder = table;
    }
}

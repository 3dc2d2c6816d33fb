/*
 * Renders an eight-slot product grid on the main screen and, in a separate use, writes
 * snore-monitor output files. Each constructor gives the four untyped fields different roles: the
 * activity form holds the activity, controls card, constellation view and a random source; the
 * application form holds full and fast product lists plus the pool repository; the service form
 * holds a context and a running flag. The application form reads a five-minute product cache,
 * starts the repository load and thirty drawer fetches, and hands two shared loaded flags to its
 * updaters; publishWhenReady acts only once both flags are true. bindDrawers draws a given list
 * into the slots and passes their centers to the constellation view, and the static helpers build
 * .snore paths and append marker and per-minute loudness lines.
 */
package com.brilara.sleeptuning;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import observers.StateObserver;
import sorting.SortComparator;

/**
 * Binds the eight product slots on the main screen, loads the product pool from the local cache
 * and the Firestore distribution drawers, and holds the snore-monitor file helpers.
 */
public final class ProductDrawerController {
    /**
     * These are declared as Object and cast at each use, so a method only works on an instance
     * built by the matching constructor; for example bindDrawers casts host to MainActivity while
     * publishWhenReady casts the same field to a List.
     */
    public final Object host;
    public final Object state;
    public Object repository;
    public Object listener;

    // 标记文件路径
    public static volatile String markerPath = null;

    /**
     * Activity form: listener becomes the Random that jitters slot animation durations, state the
     * controls card and repository the constellation view.
     */
    public ProductDrawerController(MainActivity activity, View controlsCard, ConstellationView constellationView) {
        this.listener = new Random();
        this.host = activity;
        this.state = controlsCard;
        this.repository = constellationView;
    }

    /**
     * Fills slot i (0 to 7) from rawProducts.get(i); a shorter list leaves the trailing slots
     * empty, so three products leave slots 4 to 8 blank. Needs the activity constructor and, as it
     * touches views, the UI thread.
     */
    public void bindDrawers(List<ProductItem> rawProducts, ResultCallback resultCallback) {
        int[] slotIds = {
            R.id.optSlot1, R.id.optSlot2, R.id.optSlot3, R.id.optSlot4,
            R.id.optSlot5, R.id.optSlot6, R.id.optSlot7, R.id.optSlot8
        };
        int[] imgIds = {
            R.id.optImg1, R.id.optImg2, R.id.optImg3, R.id.optImg4,
            R.id.optImg5, R.id.optImg6, R.id.optImg7, R.id.optImg8
        };
        int[] textIds = {
            R.id.optText1, R.id.optText2, R.id.optText3, R.id.optText4,
            R.id.optText5, R.id.optText6, R.id.optText7, R.id.optText8
        };

        // The fixed count of 8 matches the length of all three id arrays.
        for (int i = 0; i < 8; i++) {
            View slot = ((MainActivity)this.host).findViewById(slotIds[i]);
            if (slot != null) {
                slot.setVisibility(View.VISIBLE);
                // A missing entry and an entry with a null productId are both treated as an empty
                // slot.
                ProductItem rawProduct = i < rawProducts.size() ? rawProducts.get(i) : null;
                final boolean emptySlot = (rawProduct == null || rawProduct.productId == null);

                ImageView img = ((MainActivity)this.host).findViewById(imgIds[i]);
                if (img != null) {
                    if (emptySlot) {
                        // Clearing the drawable and restoring the circle background keeps a
                        // re-bound slot from showing the previous product's logo.
                        img.setImageDrawable(null);
                        img.setBackgroundResource(R.drawable.circle_bg);
                    } else {
                        final String logoUrl = rawProduct.logoUrl;
                        if (logoUrl != null && !logoUrl.isEmpty()) {
                            // Remote logos skip both Glide's memory and disk caches, so each bind
                            // loads the URL again; the background is removed so circle_bg does not
                            // show behind the cropped logo.
                            Glide.with((Activity)this.host)
                                .load(rawProduct.logoUrl)
                                .circleCrop()
                                .skipMemoryCache(true)
                                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                                .into(img);
                            img.setBackground(null);
                        } else {
                            // Without a usable URL the local iconResId is loaded through Glide
                            // with the same circle crop.
                            Glide.with((Activity)this.host)
                                .load(rawProduct.iconResId)
                                .circleCrop()
                                .into(img);
                            img.setBackground(null);
                        }
                    }
                }

                TextView textObj = ((MainActivity)this.host).findViewById(textIds[i]);
                if (textObj != null) {
                    // Empty slots get an empty string so a name left from an earlier bind is
                    // cleared.
                    textObj.setText(emptySlot ? "" : rawProduct.name);
                }

                if (!emptySlot) {
                    // Moves the slot up by 15% of its own height and, with REVERSE repeat, back
                    // down forever.
                    Animation upAnim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, -0.15f
                    );
                    // Each slot gets a duration of 3000 to 3499 ms, so the slots drift out of step
                    // over time.
                    upAnim.setDuration(3000L + ((Random) this.listener).nextInt(500));
                    // Staggers the starts: slot 1 at 0 ms, slot 8 (i = 7) at 4200 ms.
                    upAnim.setStartOffset(i * 600L);
                    upAnim.setRepeatMode(Animation.REVERSE);
                    upAnim.setRepeatCount(Animation.INFINITE);
                    slot.startAnimation(upAnim);

                    // Single-element arrays give the touch listener mutable state; a fresh set is
                    // made for each slot, so slots never share press state.
                    final Runnable[] pendingLongPress = {null};
                    final boolean[] isLongPressed = {false};
                    final boolean[] isScrolling = {false};
                    final float[] downX = {0f};
                    final float[] downY = {0f};
                    // Touch slop is the platform's density-scaled distance in pixels that a finger
                    // may move before the gesture counts as a scroll.
                    float touchSlop = ViewConfiguration.get((MainActivity)this.host).getScaledTouchSlop();

                    slot.setOnTouchListener(new LongPressTouchListener(isLongPressed, isScrolling, downX, downY,
                            pendingLongPress,
                            resultCallback, rawProduct, touchSlop));

                    // Click and touch handlers both receive the same callback and product.
                    slot.setOnClickListener(new app.handlers.ActionClickListener(1, resultCallback, rawProduct));
                } else {
                    // Empty slots get no new handlers here and stop taking clicks and focus.
                    slot.setClickable(false);
                    slot.setFocusable(false);
                }
            }
        }

        // Runs after the slot loop, so every slot that was found has already been set VISIBLE.
        ConstellationView constellationView = (ConstellationView) this.repository;
        if (constellationView != null) {
            View controlsCard = (View) this.state;
            if (controlsCard != null) {
                int[] controlsLoc = new int[2];
                controlsCard.getLocationOnScreen(controlsLoc);

                int[] canvasLoc = new int[2];
                constellationView.getLocationOnScreen(canvasLoc);

                int cardWidth2 = controlsCard.getWidth();
                int cardHeight2 = controlsCard.getHeight();

                int[] optionIdsForConstellation = {
                    R.id.optSlot1, R.id.optSlot2, R.id.optSlot3, R.id.optSlot4,
                    R.id.optSlot5, R.id.optSlot6, R.id.optSlot7, R.id.optSlot8
                };
                List<float[]> nodePositions = new ArrayList<>();
                for (int i : optionIdsForConstellation) {
                    View optSlot = ((MainActivity)this.host).findViewById(i);
                    if (optSlot != null && optSlot.getVisibility() == View.VISIBLE) {
                        int[] optLoc = new int[2];
                        optSlot.getLocationOnScreen(optLoc);
                        // Centers are made relative to the canvas: a 100x60 slot at screen (300,
                        // 800) over a canvas at (0, 200) gives the node (350, 630).
                        float centerX = (float) optLoc[0] + optSlot.getWidth() / 2f - canvasLoc[0];
                        float centerY = (float) optLoc[1] + optSlot.getHeight() / 2f - canvasLoc[1];
                        nodePositions.add(new float[]{centerX, centerY});
                    }
                }
                // Nodes are passed in slot order and include only the slots that were found and
                // visible.
                constellationView.setNodes(nodePositions);
            }
        }
    }

    /**
     * Application form: loads the product pool and later publishes it through publishWhenReady.
     */
    public ProductDrawerController(Application application) {
        // host holds the full list and state the fast list, the roles publishWhenReady reads them
        // in.
        this.host = new ArrayList<ProductItem>();
        this.state = new ArrayList<ProductItem>();
        ProductPoolRepository repository;
        // Creates the shared repository lazily under the class lock, so concurrent constructors
        // end up using one instance.
        synchronized (ProductPoolRepository.class) {
            if (ProductPoolRepository.instance == null) {
                ProductPoolRepository.instance = new ProductPoolRepository(application);
            }
            repository = ProductPoolRepository.instance;
        }
        this.repository = repository;

        // 缓存版本低于 3 时清除产品池缓存
        android.content.SharedPreferences metaPrefs = application.getSharedPreferences(
                "aika_module_cache_meta", android.content.Context.MODE_PRIVATE);
        // A missing key counts as version 1; writing 3 after the clear makes the clear run only
        // once.
        int cacheVersion = metaPrefs.getInt("cache_version", 1);
        if (cacheVersion < 3) {
            application.getSharedPreferences("aika_product_pool_cache",
                    android.content.Context.MODE_PRIVATE).edit().clear().apply();
            metaPrefs.edit().putInt("cache_version", 3).apply();
        }

        // Both updaters share these flags; the fast updater takes them as (fast, full) and the
        // full updater below takes them swapped.
        final boolean[] fastLoaded = {false};
        final boolean[] fullLoaded = {false};

        ReminderSlotUpdater fastSlotUpdater = new ReminderSlotUpdater(this, fastLoaded, fullLoaded);
        repository.getClass();
        List<ProductItem> cachedProducts = null;
        try {
            android.content.Context ctx = repository.context;
            android.content.SharedPreferences prefs = ctx.getSharedPreferences(
                    "aika_product_pool_cache", android.content.Context.MODE_PRIVATE);
            long cacheTime = prefs.getLong("cache_time", 0);
            // The cache lives 300000 ms, five minutes; with no stored cache_time the default of 0
            // makes the cache count as stale.
            boolean isValid = System.currentTimeMillis() - cacheTime <= 300000L;
            if (isValid) {
                String json = prefs.getString("products_json", null);
                if (json != null) {
                    // The TypeToken subclass keeps the generic list-of-maps type so Gson can build
                    // it at runtime.
                    java.lang.reflect.Type td = new com.google.gson.reflect.TypeToken<List<java.util.Map<String,Object>>>() { }.getType();
                    List<java.util.Map<String,Object>> raw = repository.gson.fromJson(json, td);
                    if (raw != null && !raw.isEmpty()) {
                        List<ProductItem> c = new ArrayList<>();
                        for (java.util.Map<String,Object> m : raw) {
                            String name = ProductPoolRepository.getStringValue("name", m);
                            String description2 = ProductPoolRepository.getStringValue("description", m);
                            String fullDesc = ProductPoolRepository.getStringValue("full_description", m);
                            String freq = ProductPoolRepository.getStringValue("freq", m);
                            String duration = ProductPoolRepository.getStringValue("duration", m);
                            String warning = ProductPoolRepository.getStringValue("warning", m);
                            // Icon and glow names are turned into drawable ids, with a placeholder
                            // drawable passed for each.
                            int icon = repository.resolveResourceId(
                                    R.drawable.ic_product_placeholder, ProductPoolRepository.getStringValue("icon", m));
                            int glow = repository.resolveResourceId(
                                    R.drawable.image_placeholder, ProductPoolRepository.getStringValue("glow", m));
                            ProductItem item = new ProductItem(name, description2, icon, glow, fullDesc, freq, duration, warning);
                            item.isClosedLoop = ProductPoolRepository.getBooleanValue("is_closed_loop", m);
                            item.closedLoopProductId = ProductPoolRepository.getStringValue("closed_loop_product_id", m);
                            item.closedLoopType = ProductPoolRepository.getIntValue(m, "closed_loop_type", 0);
                            item.handoffPreset = ProductPoolRepository.getStringValue("handoff_preset", m);
                            item.isSleepFast = ProductPoolRepository.getBooleanValue("is_sleep_fast", m);
                            item.sleepFastType = ProductPoolRepository.getIntValue(m, "sleep_fast_type", 0);
                            item.category = ProductPoolRepository.getStringValue("category", m);
                            item.pinned = ProductPoolRepository.getBooleanValue("pinned", m);
                            item.recommended = ProductPoolRepository.getBooleanValue("recommended", m);
                            item.comingSoon = ProductPoolRepository.getBooleanValue("coming_soon", m);
                            // Missing numeric keys default here: sort_order to 9999, the type and
                            // slot fields to 0.
                            item.sortOrder = ProductPoolRepository.getIntValue(m, "sort_order", 9999);
                            item.productId = ProductPoolRepository.getStringValue("product_id", m);
                            item.isLockedSlot = ProductPoolRepository.getBooleanValue("is_locked_slot", m);
                            item.isNew = ProductPoolRepository.getBooleanValue("is_new", m);
                            item.slotNumber = ProductPoolRepository.getIntValue(m, "slot_number", 0);
                            item.productType = ProductPoolRepository.getStringValue("product_type", m);
                            item.backendComponentIds = ProductPoolRepository.getStringValue("backend_component_ids", m);
                            item.logoUrl = ProductPoolRepository.getStringValue("logo_url", m);
                            item.wavGcsPath = ProductPoolRepository.getStringValue("wavGcsPath", m);
                            c.add(item);
                        }
                        c.sort(new SortComparator(4));
                        c.size();
                        cachedProducts = c;
                    }
                }
            }
        } catch (Exception e) { Log.e("ProductPool", "缓存读取失败", e); }
        // A usable cache is shown at once through updateSlots(..., false); both branches then call
        // loadProducts with the same updater, so a fresh load always follows.
        if (cachedProducts != null && !cachedProducts.isEmpty()) {
            fastSlotUpdater.updateSlots(cachedProducts, false);
            repository.loadProducts(fastSlotUpdater);
        } else {
            repository.loadProducts(fastSlotUpdater);
        }
        ProductPoolRepository pool2 = (ProductPoolRepository) this.repository;
        ReminderSlotUpdater fullSlotUpdater = new ReminderSlotUpdater(this, fullLoaded, fastLoaded);
        pool2.getClass();
        final ArrayList<ProductItem> batchResults = new ArrayList<>();
        final java.util.LinkedHashSet<String> seenIds = new java.util.LinkedHashSet<>();
        // The countdown starts at 30 to match the loop count; every collector shares it,
        // batchResults and the insertion-ordered seenIds.
        final int[] remaining = {30};
        for (int i = 1; i <= 30; i++) {
            final int batchNum = i;
            BatchCollector batchListener = new BatchCollector(batchResults, seenIds, batchNum, remaining, fullSlotUpdater);
            // Drawer ids run from appId + "_drawer_1" to appId + "_drawer_30".
            String drawerId = pool2.appId + "_drawer_" + i;
            // Success goes through SwitchingSuccessListener in mode 2 and failure through
            // ReportFailureListener with code 4; both feed the same collector, so a failed fetch
            // still reaches it.
            pool2.firestore.collection("distribution_drawers").document(drawerId).get()
                .addOnSuccessListener(new SwitchingSuccessListener(2, pool2, batchListener))
                .addOnFailureListener(new app.handlers.ReportFailureListener(batchListener, 4));
        }
    }

    /**
     * In this form host is the application context and state is the running flag used by stop().
     * While a recording runs, listener holds the .snore output path and repository the monitor
     * thread.
     */
    public ProductDrawerController(NeuralForegroundService service) {
        this.host = service.getApplicationContext();
        this.state = new AtomicBoolean(false);
    }

    /**
     * Returns until both flags are set, so whichever load finishes second triggers publishing.
     */
    public void publishWhenReady(boolean[] fastLoaded, boolean[] fullLoaded) {
        if (!fastLoaded[0] || !fullLoaded[0]) return;
        // 补齐 8 个槽位：已有产品 + 空占位
        java.util.List<ProductItem> fast = (java.util.List<ProductItem>) this.state;
        java.util.List<ProductItem> full = (java.util.List<ProductItem>) this.host;

        // A fast list that already has items is published as it stands, without padding.
        if (!fast.isEmpty()) {
            if (this.listener != null) ((StateObserver) this.listener).onBatchReady(full, fast);
            return;
        }
        fast.clear();
        full.size();
        // Pads to exactly eight: with three full products, slots 1 to 3 take them with slotNumber
        // set in place, and slots 4 to 8 get placeholders; full items beyond the eighth are not
        // placed.
        for (int slot = 1; slot <= 8; slot++) {
            if (slot - 1 < full.size()) {
                ProductItem product = full.get(slot - 1);
                product.slotNumber = slot;
                fast.add(product);
            } else {
                ProductItem placeholder = new ProductItem("", "", R.drawable.ic_product_placeholder, R.drawable.image_placeholder, "", "", "", "");
                placeholder.slotNumber = slot;
                // A null productId is what bindDrawers treats as an empty slot.
                placeholder.productId = null;
                // Only the placeholder in slot 1 is marked locked.
                placeholder.isLockedSlot = (slot == 1);
                fast.add(placeholder);
            }
        }
        // Nothing is published while listener is null; when set it must be a StateObserver.
        if (this.listener != null) ((StateObserver) this.listener).onBatchReady(full, fast);
    }

    /**
     * Clears the running flag, turns off writeMarker2 by clearing markerPath, then interrupts and
     * drops the monitor thread; a second call finds repository null and skips the interrupt.
     */
    public void stop() {
        ((AtomicBoolean) this.state).set(false);
        markerPath = null;
        Thread listener = (Thread) this.repository;
        if (listener != null) {
            listener.interrupt();
            this.repository = null;
        }
    }

    /**
     * Opens the file in append mode on each call and writes one "value,milliseconds" line; returns
     * at once when no marker path is set, and logs and swallows write errors.
     */
    public static void writeMarker2(String value, long milliSeconds) {
        String path = markerPath;
        if (path == null) return;
        try (FileWriter fw = new FileWriter(path, true);
             PrintWriter pw = new PrintWriter(fw)) {
            pw.printf("%s,%d%n", value, milliSeconds);
            pw.flush();
        } catch (Exception e) {
            Log.e("Aika_SnoreMonitor", "writeMarker(" + value + ") 失败", e);
        }
    }

    /**
     * For example "night.edf.aika" and "night.edf" both give "night.snore", while "night.wav"
     * gives "night.wav.snore".
     */
    public static String toSnorePath(String basePath) {
        if (basePath == null) return null;
        // 对于 "xxx.edf.aika" → "xxx.snore"；"xxx.edf" → "xxx.snore"
        if (basePath.endsWith(".edf.aika")) return basePath.replace(".edf.aika", ".snore");
        if (basePath.endsWith(".edf.data")) return basePath.replace(".edf.data", ".snore");
        if (basePath.endsWith(".edf")) return basePath.replace(".edf", ".snore");
        return basePath + ".snore";
    }

    public static void writeSnoreLine(PrintWriter pw, int minuteIdx,
                               double energy, int count,
                               double snoreSec, double maskSec) {
        // RMS over the minute from summed squared samples: energy 0.04 over count 4 gives 0.1,
        // which is -20 dBFS and is written as 40.0.
        double rms = (count > 0) ? Math.sqrt(energy / (double) count) : 0.0;
        // No samples or near-silent RMS maps to -99 dBFS, which the shift below clamps to 0.0.
        double dbFs = (rms > 1e-9) ? (20.0 * Math.log10(rms)) : -99.0;
        // 偏移 60dB
        double shifted = Math.max(0.0, dbFs + 60.0);
        // Writes "minute,level,snoreSeconds,maskSeconds", for example "12,40.0,35,20", with both
        // durations rounded to whole seconds.
        pw.printf("%d,%.1f,%d,%d%n", minuteIdx, shifted, (int) Math.round(snoreSec), (int) Math.round(maskSec));
        pw.flush();
        String.format("分钟 %d: dBFS+60=%.1f  鼾声=%ds  掩蔽=%ds", minuteIdx, shifted, (int) Math.round(snoreSec), (int) Math.round(maskSec));
    }
}

/*
 * Loads product slots for the app id from Firestore's distribution_slots collection, turns
 * documents into ProductItem with text chosen by locale, sorts them, caches them as JSON in
 * SharedPreferences and passes them to a ReminderSlotUpdater. The loading flag is set by
 * loadProducts, which returns early while it is set, and cleared by cacheAndNotify. A name-to-id
 * map built by reflection over SleepHelperBase's fields is used both ways: names become drawable
 * ids when parsing, and ids become names when caching, so the cache holds names rather than
 * numeric ids. Static helpers read typed values from maps with fallbacks.
 */
package com.brilara.sleeptuning;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import sorting.SortComparator;

public final
class ProductPoolRepository { public static ProductPoolRepository instance;
    public final Context context;
    public final FirebaseFirestore firestore;
    public final String appId;
    public final com.google.gson.Gson gson = new com.google.gson.Gson();
    public final java.util.HashMap resourceIdsByName = new java.util.HashMap();
    public List products;
    public boolean loading = false;
    
    public ProductPoolRepository(Application app) {
        this.context = app.getApplicationContext();
        this.firestore = FirebaseFirestore.getInstance();
        this.appId = "sleep_tuning";
        // 通过反射按名称收集 drawable 资源 id
        try {
            // getInt(null) only works for static int fields. The first field that is not one
            // throws, and the catch ends the scan, keeping the names collected so far.
            java.lang.reflect.Field[] fields = SleepHelperBase.class.getDeclaredFields();
            for (java.lang.reflect.Field f : fields) {
                this.resourceIdsByName.put(f.getName(), f.getInt(null));
            }
        } catch (Exception e) {
            Log.e("ProductPool", "反射 R.drawable 失败", e);
        }
    }
    
    /**
     * 从 Firestore 加载产品池
     */
    public synchronized void loadProducts(final ReminderSlotUpdater callback) {
        // With the method synchronized, a second call during a load returns at once, and its
        // callback is never called.
        if (loading) return;
        loading = true;
        
        firestore.collection("distribution_slots")
            .whereEqualTo("appId", appId)
            .get()
            .addOnSuccessListener(new SwitchingSuccessListener(1, this, callback))
            .addOnFailureListener(new SwitchingFailureListener(1, this, callback));
    }
    
    /**
     * 缓存并通知
     */
    public void cacheAndNotify(List products, ReminderSlotUpdater callback) {
        // Clearing the flag lets a later loadProducts start a fresh load.
        this.loading = false;
        // The caller's list is sorted in place, and that same list is stored and passed to the
        // callback.
        java.util.Collections.sort(products, new SortComparator(3));
        this.products = products;
        
        try {
            java.util.ArrayList cacheList = new java.util.ArrayList();
            for (ProductItem item : (List<ProductItem>) products) {
                java.util.HashMap map = new java.util.HashMap();
                map.put("product_id", item.productId);
                map.put("name", item.name);
                map.put("description", item.description);
                map.put("full_description", item.fullDescription);
                map.put("freq", item.frequency);
                map.put("duration", item.duration);
                map.put("warning", item.warning);
                // An icon or glow id with no entry in the map is cached as an empty name.
                map.put("icon", resolveResourceName(item.iconResId));
                map.put("glow", resolveResourceName(item.glowResId));
                map.put("category", item.category);
                map.put("is_closed_loop", item.isClosedLoop);
                map.put("closed_loop_product_id", item.closedLoopProductId);
                map.put("closed_loop_type", item.closedLoopType);
                map.put("handoff_preset", item.handoffPreset);
                map.put("is_sleep_fast", item.isSleepFast);
                map.put("sleep_fast_type", item.sleepFastType);
                map.put("pinned", item.pinned);
                map.put("recommended", item.recommended);
                map.put("coming_soon", item.comingSoon);
                map.put("sort_order", item.sortOrder);
                map.put("is_locked_slot", item.isLockedSlot);
                map.put("is_new", item.isNew);
                map.put("slot_number", item.slotNumber);
                map.put("product_type", item.productType);
                map.put("backend_component_ids", item.backendComponentIds);
                map.put("logo_url", item.logoUrl);
                map.put("wavGcsPath", item.wavGcsPath);
                cacheList.add(map);
            }
            // The JSON and its currentTimeMillis stamp are written in one edit; apply saves them
            // in the background.
            String json = gson.toJson(cacheList);
            context.getSharedPreferences("aika_product_pool_cache", Context.MODE_PRIVATE).edit()
                .putString("products_json", json)
                .putLong("cache_time", System.currentTimeMillis())
                .apply();
        } catch (Exception e) {
            Log.e("ProductPool", "缓存写入失败", e);
        }
        
        products.size();
        // The callback still runs when writing the cache failed, because that failure is only
        // logged.
        callback.updateSlots(products, true);
    }
    
    /**
     * Returns defaultResId when the name is null, empty or unknown; for example, an icon name with
     * no matching field gives R.drawable.ic_default_product.
     */
    public int resolveResourceId(int defaultResId, String name) {
        if (name != null && !name.isEmpty()) {
            Integer resId = (Integer) resourceIdsByName.get(name);
            if (resId != null) {
                return resId;
            }
        }
        return defaultResId;
    }
    
    public String resolveResourceName(int resId) {
        // A linear scan of the map. If two names share an id, whichever the HashMap yields first
        // wins, and no match gives an empty string.
        for (java.util.Map.Entry entry : (java.util.Set<java.util.Map.Entry>) resourceIdsByName.entrySet()) {
            if ((Integer) entry.getValue() == resId) return (String) entry.getKey();
        }
        return "";
    }
    
    /**
     * 将 Firestore 文档转换为 ProductItem
     */
    public ProductItem parseProduct(DocumentSnapshot doc) {
        try {
            Locale currentLocale = Locale.getDefault();
            // Only the language is compared, and Locale.SIMPLIFIED_CHINESE has the language "zh",
            // so any Chinese locale, including zh_TW, reads the Chinese fields.
            boolean isChineseLanguage = Locale.SIMPLIFIED_CHINESE.getLanguage().equals(currentLocale.getLanguage());
            
            // Name, description, frequency, duration and warning fall back to the base field when
            // the localized one is missing; fullDescription has no fallback and may stay null.
            String name = doc.getString(isChineseLanguage ? "nameZh" : "nameEn");
            if (name == null) {
                name = doc.getString("name");
            }
            
            String description = doc.getString(isChineseLanguage ? "descriptionZh" : "descriptionEn");
            if (description == null) {
                description = doc.getString("description");
            }
            
            String fullDescription = doc.getString(isChineseLanguage ? "full_description_zh" : "full_description");
            
            String frequency = doc.getString(isChineseLanguage ? "freq_zh" : "freq");
            if (frequency == null) {
                frequency = doc.getString("freq");
            }
            
            String duration = doc.getString(isChineseLanguage ? "duration_zh" : "duration");
            if (duration == null) {
                duration = doc.getString("duration");
            }
            
            String warning = doc.getString(isChineseLanguage ? "warning_zh" : "warning");
            if (warning == null) {
                warning = doc.getString("warning");
            }
            
            int iconResId = resolveResourceId(R.drawable.ic_default_product, doc.getString("icon"));
            int glowResId = resolveResourceId(R.drawable.bg_glow_default, doc.getString("glow"));
            
            ProductItem item = new ProductItem(name, description, iconResId, glowResId, fullDescription, frequency, duration, warning);
            item.isClosedLoop = getBooleanField(doc, "is_closed_loop");
            item.closedLoopProductId = doc.getString("closed_loop_product_id");
            // A missing number becomes 0, and intValue keeps only the low 32 bits of a stored
            // long.
            item.closedLoopType = doc.getLong("closed_loop_type") != null ? doc.getLong("closed_loop_type").intValue() : 0;
            
            item.handoffPreset = doc.getString("handoff_preset");
            item.isSleepFast = getBooleanField(doc, "is_sleep_fast");
            item.sleepFastType = doc.getLong("sleep_fast_type") != null ? doc.getLong("sleep_fast_type").intValue() : 0;
            item.category = doc.getString("category");
            item.comingSoon = getBooleanField(doc, "coming_soon");
            
            item.pinned = getBooleanField(doc, "pinned");
            item.recommended = getBooleanField(doc, "recommended");
            item.sortOrder = doc.getLong("sort_order") != null ? doc.getLong("sort_order").intValue() : 0;
            
            item.productId = doc.getString("product_id");
            item.logoUrl = doc.getString("logo_url");
            
            item.wavGcsPath = doc.getString("wavGcsPath");
            return item;
        } catch (Exception e) {
            Log.e("ProductPool", "转换失败: " + doc.getId(), e);
            return null;
        }
    }
    
    /**
     * A missing field reads as false.
     */
    public static boolean getBooleanField(DocumentSnapshot doc, String field) {
        Boolean val = doc.getBoolean(field);
        return val != null && val.booleanValue();
    }
    /**
     * Argument order differs between these helpers: the boolean and string readers take the key
     * first, the int reader takes the map first.
     */
    public static boolean getBooleanValue(String key, Map map) {
                    Object val = map.get(key);
                    // Only a real Boolean counts; a number such as 1 or the string "true" gives
                    // false.
                    return (val instanceof Boolean) ? (Boolean) val : false;
                }
    public static int getIntValue(Map map, String key, int defaultValue) {
                    Object val = map.get(key);
                    // Any Number is accepted and truncated, so a stored 3.9 gives 3; anything else
                    // gives defaultValue.
                    if (val instanceof Number) return ((Number) val).intValue();
                    return defaultValue;
                }
    public static String getStringValue(String key, Map map) {
                    Object val = map.get(key);
                    return (val instanceof String) ? (String) val : null;
                }
}

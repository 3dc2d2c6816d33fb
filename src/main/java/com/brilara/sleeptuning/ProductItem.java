package com.brilara.sleeptuning;

/**
 * One programme of the product pool (Firestore product_pool, cached as JSON in
 * aika_product_pool_cache). A null productId marks an empty slot placeholder.
 */
public final class ProductItem {
    public String name;
    public String description;
    public int iconResId;
    public int glowResId;
    public String fullDescription;
    public String frequency;
    public String duration;
    public String warning;

    public String productId;
    public String productType;
    public String category;
    public String handoffPreset;
    public String closedLoopProductId;
    public String backendComponentIds;
    public String logoUrl;
    public String wavGcsPath;

    /** Closed-loop programmes run with the headband: duration picker, EEG check and hand-off. */
    public boolean isClosedLoop;
    public int closedLoopType;
    /** Built-in structured programmes; sleepFastType picks which one. */
    public boolean isSleepFast;
    public int sleepFastType;

    public boolean pinned;
    public boolean recommended;
    public boolean comingSoon;
    public boolean isNew;
    public boolean isLockedSlot;
    /** Lock state as last read from distribution_slots. */
    public boolean syncedLocked;
    public int sortOrder;
    /** 1..8 when the product sits in a main-screen slot, otherwise 0. */
    public int slotNumber;
    /** Number shown in the programme panel: the distribution drawer it came from (0 = none). */
    public int displayNumber;

    public ProductItem(String name, String description, int iconResId, int glowResId,
                       String fullDescription, String frequency, String duration, String warning) {
        this.name = name;
        this.description = description;
        this.iconResId = iconResId;
        this.glowResId = glowResId;
        this.fullDescription = fullDescription;
        this.frequency = frequency;
        this.duration = duration;
        this.warning = warning;
    }
}

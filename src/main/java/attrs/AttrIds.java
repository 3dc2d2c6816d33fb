/*
 * Holds two constant integer arrays: primaryIds with two entries and secondaryIds with seven.
 */
package attrs;

public abstract class AttrIds {
    public static final int[] primaryIds = {2130969182, 2130969577};
    public static final int[] secondaryIds = {16842931, 2130969193, 2130969194, 2130969195, 2130969244, 2130969254, 2130969255};
}

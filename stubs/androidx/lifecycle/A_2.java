// Stand-in for androidx.lifecycle.LiveData's post-value state under the R8 name the merged switch
// (app/billing/DispatchRunnable case 17) uses; LiveData keeps these members package-private.
package androidx.lifecycle;

public abstract class A_2 {
    /** Marker for "no value pending". */
    public static final Object k = new Object();
    /** Lock guarding the pending value. */
    public final Object a = new Object();
    public volatile Object f = k;

    /** Delivers the value (LiveData.setValue). */
    public abstract void h(Object value);
}

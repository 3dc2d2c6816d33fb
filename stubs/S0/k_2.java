// Stand-in (R8 name kept as app/handlers/DelayedTask uses it) for datatransport's Uploader: its context (a), event store (c), work scheduler (d), guard (f)
// and the upload step (a).
package S0;

import android.content.Context;

public abstract class k_2 {
    public final Context a;
    public final T0.d_2 c;
    public final Scheduler d;
    public final U0.c_2 f;

    protected k_2(Context context, T0.d_2 store, Scheduler scheduler, U0.c_2 guard) {
        this.a = context;
        this.c = store;
        this.d = scheduler;
        this.f = guard;
    }

    /** Uploads the pending events of the context. */
    public abstract void a(M0.k_2 context, int attempt);

    public interface Scheduler {
        void a(M0.k_2 context, int attempt, boolean force);
    }
}

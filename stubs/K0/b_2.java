// Stand-in (R8 name kept as app/handlers/DelayedTask uses it) for a datatransport critical section on the event store (kind 3: clean up old events).
package K0;

public final class b_2 {
    public final T0.d_2 store;
    public final int kind;

    public b_2(T0.d_2 store, int kind) {
        this.store = store;
        this.kind = kind;
    }
}

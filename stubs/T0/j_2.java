// Stand-in (R8 name kept as app/handlers/DelayedTask uses it) for datatransport's SQLiteEventStore as a SynchronizationGuard: runs a critical section (C).
package T0;

public abstract class j_2 implements d_2, U0.c_2 {
    public abstract Object C(Object criticalSection);
}

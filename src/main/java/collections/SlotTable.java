/*
 * Holds two parallel arrays of the given size, values and FileNameBuilder slots, both starting all
 * null; the ExecutionContext argument is not stored.
 */
package collections;

import coroutines.context.ExecutionContext;
import tasks.FileNameBuilder;

public final class SlotTable {
    public final Object[] values;
    public final FileNameBuilder[] slots;

    public SlotTable(int size, ExecutionContext context) {
        values = new Object[size];
        slots = new FileNameBuilder[size];
    }
}

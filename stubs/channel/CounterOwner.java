// Stand-in for a renamed gRPC named counter (app/billing/DispatchRunnable case 13).
package channel;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public final class CounterOwner {
    public static final Logger LOGGER = Logger.getLogger(CounterOwner.class.getName());
    public final String name;
    public final AtomicLong value;

    public CounterOwner(String name, long initial) {
        this.name = name;
        this.value = new AtomicLong(initial);
    }
}

// Stand-in for a renamed gRPC load-balancer helper (app/billing/DispatchRunnable cases 9 and 10).
package channel;

import rpc.DeviceClickListener;

public abstract class SchemaUtil {
    public static final DeviceClickListener KEY = new DeviceClickListener() {
    };

    public volatile boolean terminated;
    public Listener listener;

    public abstract void apply(WaveState state);

    public interface Listener {
        void onUpdate();
    }
}

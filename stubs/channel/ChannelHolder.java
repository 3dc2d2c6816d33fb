// Stand-in for a renamed gRPC holder (app/billing/DispatchRunnable case 4): the object it wraps.
package channel;

public final class ChannelHolder {
    public final Object target;

    public ChannelHolder(Object target) {
        this.target = target;
    }
}

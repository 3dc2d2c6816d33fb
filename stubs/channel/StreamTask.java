// Stand-in for a renamed gRPC stream starter (app/billing/DispatchRunnable case 11).
package channel;

public interface StreamTask {
    void start();
}

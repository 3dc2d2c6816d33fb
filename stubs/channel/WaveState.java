// Stand-in for a renamed gRPC connectivity state that app/billing/DispatchRunnable only passes on.
package channel;

public interface WaveState {
}

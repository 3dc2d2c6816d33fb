// Stand-in for a renamed gRPC subchannel state update (app/billing/DispatchRunnable case 10): the
// new state and the parent whose channel applies it.
package channel;

public final class SleepWaveView {
    public final Parent parent;
    public final WaveState state;

    public SleepWaveView(Parent parent, WaveState state) {
        this.parent = parent;
        this.state = state;
    }

    public static final class Parent {
        public final Object channel;

        public Parent(Object channel) {
            this.channel = channel;
        }
    }
}

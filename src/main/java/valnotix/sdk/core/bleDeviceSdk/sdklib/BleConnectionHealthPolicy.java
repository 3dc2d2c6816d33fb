package valnotix.sdk.core.bleDeviceSdk.sdklib;

/**
 * Decides what to do with the headband link when the app asks (AppSDK.recoverBleConnectionIfNeeded):
 * a connected link with data in the last DATA_STALE_MS is kept; a connected link without it is
 * reset and reconnected; a connect attempt younger than CONNECT_STUCK_MS is waited for, an older one
 * is reset and retried; with neither, a plain reconnect.
 */
public final class BleConnectionHealthPolicy {

    public static final long DATA_STALE_MS = 15000L;
    public static final long CONNECT_STUCK_MS = 30000L;

    public enum Action {
        KEEP_CONNECTED,
        WAIT,
        RECONNECT,
        RESET_AND_RECONNECT
    }

    public static final class Decision {
        public final Action action;
        public final String reason;

        public Decision(Action action, String reason) {
            this.action = action;
            this.reason = reason;
        }

        public boolean shouldResetBeforeReconnect() {
            return action == Action.RESET_AND_RECONNECT;
        }
    }

    private BleConnectionHealthPolicy() {
    }

    /**
     * @param lastBleDataTimeMs  last data from the device, 0 if none since the connect
     * @param lastConnectStartMs start of the current connect attempt, 0 if none
     */
    public static Decision evaluate(boolean isConnected, boolean isConnecting, long lastBleDataTimeMs,
                                    long lastConnectStartMs, long now) {
        if (isConnected) {
            if (lastBleDataTimeMs > 0 && now - lastBleDataTimeMs < DATA_STALE_MS) {
                return new Decision(Action.KEEP_CONNECTED, "data_fresh");
            }
            return new Decision(Action.RESET_AND_RECONNECT, lastBleDataTimeMs > 0 ? "data_stale" : "no_data");
        }
        if (isConnecting) {
            if (lastConnectStartMs > 0 && now - lastConnectStartMs < CONNECT_STUCK_MS) {
                return new Decision(Action.WAIT, "connecting");
            }
            return new Decision(Action.RESET_AND_RECONNECT, "connect_stuck");
        }
        return new Decision(Action.RECONNECT, "disconnected");
    }
}

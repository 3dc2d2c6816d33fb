package valnotix.sdk.core.bleDeviceSdk.sdklib.bean;

/**
 * One notification received from the headband, queued (MessageEEGQueue) for EEGHandlerRunnable.
 */
public class DataPackageBean {
    private final byte[] data;
    /** ms since the epoch, when it was received */
    private final long receiveTime;

    public DataPackageBean(byte[] data, long receiveTime) {
        this.data = data;
        this.receiveTime = receiveTime;
    }

    public byte[] getData() {
        return data;
    }

    public long getReceiveTime() {
        return receiveTime;
    }
}

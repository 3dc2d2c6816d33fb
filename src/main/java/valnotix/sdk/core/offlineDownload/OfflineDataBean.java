/*
 * Mutable holder that pairs a device type and a package type with a raw byte payload, used as the
 * item type of MessageOfflineDataQueue.
 */
package valnotix.sdk.core.offlineDownload;

public class OfflineDataBean {
    private int deviceType;
    private int packageType;
    private byte[] data;

    public OfflineDataBean(int deviceType, int packageType, byte[] data) {
        this.deviceType = deviceType;
        this.packageType = packageType;
        // Stores the given array reference itself, so later changes to that array are seen through
        // getData.
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getPackageType() {
        return packageType;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setPackageType(int packageType) {
        this.packageType = packageType;
    }
}

/*
 * Carries the details reported for one multichannel device, such as its serial, version, name,
 * battery level, collection and OTA state, and Bluetooth address. Its fields are package-private,
 * so classes in this package can write them directly as well as through the setters.
 */
package valnotix.sdk.core.bleDeviceSdk.sdklib.bean;

/**
 * @Description: 多通道设备详细信息
 */
public class DeviceInfo {
    /**
     * 下位机SN
     */
    String sn;
    /**
     * 下位机版本号
     */
    String version;
    /**
     * 设备类型
     */
    String type;
    /**
     * 设备名称
     */
    String name;
    /**
     * 下位机采样通道 （byte占8位）
     */
    byte imuMode;
    /**
     * 电池电量
     */
    int battery;
    /**
     * 工作状态，默认为-1
     */
    int collectStatus = -1;
    /**
     * OTA状态
     */
    int otaState;
    /**
     * 蓝牙Mac地址
     */
    String mac;
    /**
     * 蓝牙服务UID
     */
    String UID;

    public int getBattery() { return battery; }

    /**
     * Returns -1 until a status is set, which keeps an unknown state apart from a real 0. Battery
     * and otaState start at 0 instead.
     */
    public int getCollectStatus() { return collectStatus; }

    /**
     * The mode is a signed byte, so a value with the high bit set reads back negative. For
     * example, 0x80 gives -128. Mask it with 0xFF to get the unsigned value.
     */
    public byte getImuMode() { return imuMode; }

    public String getMac() { return mac; }

    public String getName() { return name; }

    public int getOtaState() { return otaState; }

    public String getSn() { return sn; }

    public String getType() { return type; }

    public String getUID() { return UID; }

    public String getVersion() { return version; }

    public void setBattery(int battery) { this.battery = battery; }

    public void setCollectStatus(int collectStatus) { this.collectStatus = collectStatus; }

    public void setImuMode(byte imuMode) { this.imuMode = imuMode; }

    public void setMac(String mac) { this.mac = mac; }

    public void setName(String name) { this.name = name; }

    public void setOtaState(int otaState) { this.otaState = otaState; }

    public void setSn(String sn) { this.sn = sn; }

    public void setType(String type) { this.type = type; }

    public void setUID(String UID) { this.UID = UID; }

    public void setVersion(String version) { this.version = version; }

    /**
     * Leaves out battery and otaState, and prints imuMode as a signed decimal inside quotes.
     */
    @Override
    public String toString() {
        return "DeviceInfo{" +
                "sn='" + sn + '\'' +
                ", version='" + version + '\'' +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", mac='" + mac + '\'' +
                ", UID='" + UID + '\'' +
                ", imuMode='" + imuMode + '\'' +
                ", collectStatus='" + collectStatus + '\'' +
                '}';
    }
}

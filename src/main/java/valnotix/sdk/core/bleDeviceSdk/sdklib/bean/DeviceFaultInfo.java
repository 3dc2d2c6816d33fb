/*
 * Holds the fault status reported for each device subsystem, one int per component, through plain
 * getters and setters with no validation.
 */
package valnotix.sdk.core.bleDeviceSdk.sdklib.bean;

/**
 * @Description: 设备故障码
 */
public class DeviceFaultInfo {

    /**
     * All six statuses stay 0 until a setter runs. The class gives no particular value any
     * meaning, so each setter stores whatever int it is passed.
     */
    private int adcStatus;
    private int imuStatus;
    private int flashStatus;
    private int sdStatus;
    private int ppgStatus;
    private int otherStatus;

    public int getAdcStatus() {
        return adcStatus;
    }

    public int getFlashStatus() {
        return flashStatus;
    }

    public int getImuStatus() {
        return imuStatus;
    }

    public int getOtherStatus() {
        return otherStatus;
    }

    public int getPpgStatus() {
        return ppgStatus;
    }

    public int getSdStatus() {
        return sdStatus;
    }

    public void setAdcStatus(int adcStatus) {
        this.adcStatus = adcStatus;
    }

    public void setFlashStatus(int flashStatus) {
        this.flashStatus = flashStatus;
    }

    public void setImuStatus(int imuStatus) {
        this.imuStatus = imuStatus;
    }

    public void setOtherStatus(int otherStatus) {
        this.otherStatus = otherStatus;
    }

    public void setPpgStatus(int ppgStatus) {
        this.ppgStatus = ppgStatus;
    }

    public void setSdStatus(int sdStatus) {
        this.sdStatus = sdStatus;
    }

    /**
     * Prints the fields in declaration order, e.g. DeviceFaultInfo{adcStatus=0, imuStatus=0,
     * flashStatus=0, ...}, so a whole fault report fits on one log line.
     */
    @Override
    public String toString() {
        return "DeviceFaultInfo{" +
                "adcStatus=" + adcStatus +
                ", imuStatus=" + imuStatus +
                ", flashStatus=" + flashStatus +
                ", sdStatus=" + sdStatus +
                ", ppgStatus=" + ppgStatus +
                ", otherStatus=" + otherStatus +
                '}';
    }
}

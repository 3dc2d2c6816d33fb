/*
 * Holds one decoded sample packet: per-channel signal arrays plus battery, charge and second-count
 * values. Most fields are public and also have accessors. secondCount is private and can only be
 * reached through its getter and setter.
 */
package valnotix.sdk.core.bleDeviceSdk.sdklib.bean;

/**
 * @Description: 多通道采样数据包，包括脑电通道（存放于eeg[] 数组），以及加速度计和陀螺仪通道（存放于accel[] & gyros[] 数组）
 */
public class PackageBean {

    //脑电信号
    public float eeg[] = null;
    //加速度信号
    public float accel[] = null;
    //陀螺仪信号
    public float gyros[] = null;
    //电池电量
    public int battery = 0;
    //秒计数
    private int secondCount = 0;
    // 充电状态
    public int chargedState;
    /**
     * Leaves all three arrays null, so their getters return null until the setters run.
     */
    public PackageBean() {
    }

    /**
     * Stores the passed arrays by reference, so later writes by the caller show through the
     * getters. battery, secondCount and chargedState stay 0.
     */
    public PackageBean(float[] eeg, float[] accel, float[] gyros) {
        this.eeg = eeg;
        this.accel = accel;
        this.gyros = gyros;
    }

    public float[] getAccel() {
        return accel;
    }

    public int getBattery() {
        return battery;
    }

    public int getChargedState() {
        return chargedState;
    }

    public float[] getEeg() {
        return eeg;
    }

    public float[] getGyros() {
        return gyros;
    }

    public int getSecondCount() {
        return secondCount;
    }

    public void setAccel(float[] accel) {
        this.accel = accel;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setChargedState(int chargedState) {
        this.chargedState = chargedState;
    }

    public void setEeg(float[] eeg) {
        this.eeg = eeg;
    }

    public void setGyros(float[] gyros) {
        this.gyros = gyros;
    }

    public void setSecondCount(int secondCount) { this.secondCount = secondCount; }

}

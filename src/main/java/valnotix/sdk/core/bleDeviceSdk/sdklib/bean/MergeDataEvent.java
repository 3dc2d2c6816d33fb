/*
 * Lists the results that can be reported while merging a device's offline data into an EDF file,
 * each with a numeric code and a fixed message.
 */
package valnotix.sdk.core.bleDeviceSdk.sdklib.bean;

/**
 * @ Description: 合并EDF数据事件
 */
public enum MergeDataEvent {
    /**
     * 空
     */
    NULL(0, "空指针"),
    /**
     * EDF文件不存在
     */
    EVENT_1(1, "edf不存在"),
    /**
     * 设备UID为空
     */
    EVENT_2(2, "UID为空"),
    /**
     * 找不到离线数据包
     */
    EVENT_3(3, "没有离线数据"),
    /**
     * 设备未连接
     */
    EVENT_4(4, "设备未连接"),
    /**
     * 未获取到设备信息
     */
    EVENT_5(5, "未获取到设备信息"),
    /**
     * 设备其他异常
     */
    EVENT_6(6, "其他错误"),
    /**
     * 设备没有离线数据
     */
    EVENT_7(7, "没有离线数据"),
    /**
     * 包错误
     */
    EVENT_8(8, "包错误"),
    /**
     * 设备蓝牙连接超时
     */
    EVENT_9(9, "蓝牙超时退出"),
    /**
     * 备份数据和当前连接设备UID不一致
     */
    EVENT_10(10, "UID不匹配"),
    /**
     * 原始EDF读取错误
     */
    EVENT_11(11, "原始edf读取出错"),
    /**
     * 当前EDF与离线数据同步完毕
     */
    EVENT_12(12, "同步完成进入广播状态"),
    /**
     * 设备断开连接
     */
    EVENT_13(13, "设备断开连接"),
    ;
    /**
     * The code is stored apart from the ordinal, so reordering the constants keeps each getValue
     * result. EVENT_3 and EVENT_7 carry the same message text, so only the code tells them apart.
     */
    private int value = 0;

    private String message;

    MergeDataEvent(int value, String message) {
        this.value = value;
        this.message = message;
    }

    public String getMessage() { return message; }

    public int getValue() { return value; }
}

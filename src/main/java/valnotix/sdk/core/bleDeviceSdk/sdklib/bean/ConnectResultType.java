/*
 * Enumerates the possible outcomes of a Bluetooth device connection, pairing each numeric code
 * with a message. All constants except NULL take their message from localized string resources
 * when the enum is first initialized.
 */
package valnotix.sdk.core.bleDeviceSdk.sdklib.bean;

import com.cyteria.common.base.BaseApplication;

import valnotix.sdk.core.ResourceIds;

/**
 * @Description: 蓝牙连接状态
 */
public enum ConnectResultType {
    /**
     * 空
     */
    NULL(0, "空指针"),
    /**
     * 连接设备成功
     */
    SUCCESS(1, BaseApplication.getLocalString(ResourceIds.string.str_connect_device_success)),
    /**
     * 连接设备失败
     */
    FAILURE(2, BaseApplication.getLocalString(ResourceIds.string.str_connect_fail)),
    /**
     * 连接设备超时
     */
    TIMEOUT(3, BaseApplication.getLocalString(ResourceIds.string.str_connect_timeout)),
    /**
     * 连接设备中断
     */
    INTERRUPT(4, BaseApplication.getLocalString(ResourceIds.string.str_connect_fail)),
    ;

    private int value = 0;

    private String message;

    /**
     * FAILURE and INTERRUPT load the same string, so their messages are identical; tell them apart
     * by the constant or by getValue.
     */
    ConnectResultType(int value, String message) {
        this.value = value;
        this.message = message;
    }

    public String getMessage() { return message; }

    public int getValue() { return value; }
}

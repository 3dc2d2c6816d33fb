/*
 * Lists the event and error codes written alongside EDF recordings, each with a message text.
 */
package valnotix.sdk.core.bleDeviceSdk.sdklib.bean;

/**
 * @ Description: EDF记录事件码
 */
public enum RecordEventCode {
    /**
     * 空
     */
    NULL(0, "空"),

    /**
     * 刺激包
     */
    STIMULATE(3, "stimulate"),
    /**
     * 断开
     */
    DEVICE_DISCONNECT(4, "disconnect"),
    /**
     * 重连
     */
    DEVICE_RECONNECT(5, "connected"),

    DEVICE_FALL(6, "device fall"),
    DEVICE_WEAR(7, "device wear"),

    AGE_ERROR(8,"年龄格式错误"),
    NAME_ERROR(9,"姓名格式错误"),
    EDF_PATH_ERROR(10,"edf路径错误"),
    BIRTHDAY_ERROR(11,"生日格式错误"),
    SEX_ERROR(12,"性别格式错误"),
    CREATE_EDF_ERROR(13,"创建EDF文件失败"),
    ;

    /**
     * The codes are not contiguous and do not match the ordinals. Codes 1 and 2 are unused, so
     * STIMULATE has ordinal 1 but getValue 3. Look codes up by value, not by position.
     */
    private int value = 0;

    private String message;

    RecordEventCode(int value, String message) {
        this.value = value;
        this.message = message;
    }

    public String getMessage() { return message; }

    public int getValue() { return value; }
}

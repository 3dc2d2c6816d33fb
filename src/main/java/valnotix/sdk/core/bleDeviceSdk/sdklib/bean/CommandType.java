package valnotix.sdk.core.bleDeviceSdk.sdklib.bean;

/**
 * @Description: 蓝牙命令枚举类型，包括：设备运行状态，信号数据，型号数据等
 */
public enum CommandType {

    /**
     * 命令类型：空
     */
    NULL(0),
    /**
     * 命令类型：采样数据
     */
    SAMPLE_DATA(1),
    /**
     * 命令类型：查询设备信息，如设备名、版本号等
     */
    QUERY(2),
    /**
     * 命令类型：开始采集设备多通道脑电信号
     */
    START_PULL(3),
    /**
     * 命令类型：停止采集设备多通道脑电信号
     */
    STOP_PULL(4),
    /**
     * 命令类型：修改设备名称
     */
    MODIFY_NAME(5),
    /**
     * 命令类型：修改设备SN
     */
    MODIFY_SN(6),
    /**
     * 命令类型：查询设备状态
     */
    QUERY_HGY(7),
    /**
     * 命令类型：查询设备电池状态
     */
    QUERY_BATTERY(8),
    /**
     * 命令类型：返回的设备故障码
     */
    FAULT_CODE(9),
    /**
     * 命令类型：返回的数据头
     */
    OFFLINE_HEAD(10),
    /**
     * 命令类型：返回的离线数据
     */
    OFFLINE_DATA(11),
    /**
     * 命令类型：返回的离线数据表示对前面数据的响应
     */
    OFFLINE_DATA_RES(12),
    /**
     * 命令类型：清除蓝牙故障码
     */
    CLEAR_FAULT_CODE(13),
    /**
     *发送 OTA 升级请求
     */
    OTA_REQUEST(14),
    /**
     * 发送 OTA 升级数据
     */
    OTA_SEND_DATA(15),
    /**
     *OTA 升级结束
     */
    OTA_END(16),
    /**
     * Codes run 0 to 16 in declaration order, so each currently equals its ordinal. Lookups by
     * code should still use getValue(), because inserting a constant mid-list would shift
     * ordinal() but not the explicit code.
     */
    ;

    private int value = 0;

    CommandType(int value) {
        this.value  =value;
    }


    /**
     * This is the numeric code passed around for the command, not the ordinal.
     */
    public int getValue() { return value; }

}

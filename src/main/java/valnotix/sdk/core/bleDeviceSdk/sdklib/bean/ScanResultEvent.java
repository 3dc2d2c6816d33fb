/*
 * Lists device scan events as numeric codes 0 to 6, with messages taken from localized string
 * resources.
 */
package valnotix.sdk.core.bleDeviceSdk.sdklib.bean;

import com.cyteria.common.base.BaseApplication;

import valnotix.sdk.core.ResourceIds;

/**
 * @Description: 设备扫描事件
 */
public enum ScanResultEvent {
    /**
     * 空
     */
    NULL(0, BaseApplication.getLocalString(ResourceIds.string.event_0)),
    EVENT_1(1, BaseApplication.getLocalString(ResourceIds.string.event_1)),
    EVENT_2(2, BaseApplication.getLocalString(ResourceIds.string.event_2)),
    EVENT_3(3, BaseApplication.getLocalString(ResourceIds.string.event_3)),
    EVENT_4(4, BaseApplication.getLocalString(ResourceIds.string.event_4)),
    EVENT_5(5, BaseApplication.getLocalString(ResourceIds.string.event_5)),
    EVENT_6(6, BaseApplication.getLocalString(ResourceIds.string.event_6)),
    ;


    private int value = 0;

    private String message;

    /**
     * Each message is resolved once, when the enum class initializes, so a later change of locale
     * does not change what getMessage returns.
     */
    ScanResultEvent(int value, String message) {
        this.value = value;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public int getValue() { return value; }
}

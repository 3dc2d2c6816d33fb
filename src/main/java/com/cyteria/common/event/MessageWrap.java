package com.cyteria.common.event;

/**
 * Pairs an int type code, fixed at creation, with a payload that can be set or replaced later.
 * Nothing checks that the payload type T matches the type code.
 */
public class MessageWrap<T> {

    /**
     * Type codes are compared by value, so each constant must stay distinct. Device and state
     * events use 1 to 25; screen events start at 100.
     */
    public static final int MESSAGE_SHOW_LPR = 1;
    public static final int MESSAGE_EEG_CONNECT_STATUS = 2;
    public static final int MESSAGE_PILLOW_SWITCH = 3;
    public static final int MESSAGE_PILLOW_SET_TEMPERATURE = 4;
    public static final int MESSAGE_PILLOW_CONNECT_STATUS = 5;
    public static final int MESSAGE_PILLOW_TEMPERATURE = 6;
    public static final int MESSAGE_EEG_DATA_SAVE_SWITCH = 7;
    public static final int MESSAGE_EEG_DATA_STATUS = 8;
    public static final int MESSAGE_MUSIC_PLAY_SWITCH = 9;
    public static final int MESSAGE_EEG_CONNECT_FLAG = 10;
    public static final int MESSAGE_PILLOW_CONNECT_FLAG = 11;
    public static final int MESSAGE_PATCH_INFO = 12;
    public static final int MESSAGE_BODY_POSITION = 13;
    public static final int MESSAGE_VOLUME_AMPLITUDE = 14;
    public static final int MESSAGE_EGG_LOGIN_OUT_DISCONNECT_BLE = 15;
    public static final int MESSAGE_EGG_CONNECTING = 16;
    public static final int MESSAGE_EGG_CONNECTED_FAIL = 17;
    public static final int MESSAGE_EGG_LOGIN_OUT_DISCONNECT_BLE2 = 18;
    public static final int MESSAGE_PATCH_DISCONNECT_OVER_30M = 19;
    public static final int MESSAGE_BED_CONNECT_STATUS = 20;
    public static final int MESSAGE_AROMATHERAPY_CONNECT_STATUS = 21;
    public static final int MESSAGE_AROMATHERAPY_STATUS_UPDATE = 22;
    public static final int MESSAGE_SEMAPHORE = 23;
    public static final int MESSAGE_BATTERY = 24;
    public static final int MESSAGE_WEAR_STATE = 25;

    public static final int MESSAGE_SCREEN_ON = 100;
    public static final int MESSAGE_SCREEN_OFF = 101;

    public final int messageType;

    public T message;

    public T getMessage() {
        return message;
    }

    public void setMessage(T message) {
        this.message = message;
    }

    /**
     * Private, so instances are made only through getInstance. T is inferred at the call site.
     */
    private MessageWrap(int messageType) {
        this.messageType = messageType;
    }

    public static <T> MessageWrap<T> getInstance(int messageType) {
        return new MessageWrap<T>(messageType);
    }

}

/*
 * Pairs actions with the queries that report their outcome: bindBleService with
 * getBindBleServiceResult, findDevice with getFindDeviceResult, connectDevice with isConnected,
 * the query commands with isReceiveMessage, and sendPullCommand with getPullResult.
 */
package valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces;

/**
 * Actions and queries of the connect state machine (BleConnectFSM), answered by BleConnectSDK.
 */
public interface StateListener {
    void bindBleService();

    void unbindBleService();

    boolean getBindBleServiceResult();

    void findDevice();

    boolean getFindDeviceResult();

    void closeFindDevice();

    void connectDevice();

    boolean isConnected();

    void closeDevice();

    String getDeviceManufacturer();

    String getZYDeviceType();

    void sendQueryCommand();

    void sendQueryCommandHyg();

    boolean isReceiveMessage();

    void sendPullCommand();

    boolean getPullResult();

    void connectSuccess();

    void connectFailure();
}

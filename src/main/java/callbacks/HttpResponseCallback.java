package callbacks;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.util.Log;
import android.webkit.WebView;

import com.brilara.sleeptuning.BleReconnectManager;
import com.brilara.sleeptuning.UrlLoader;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import valnotix.sdk.core.AppSDK;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.ScanResultEvent;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.ScanListener;

/**
 * Two asynchronous callbacks chosen by kind. Kind 21 is BleReconnectManager's headband scan
 * listener (target the manager, payload the activity that asked): the first named device found
 * ends the scan, is saved as the last device and gets connected; a scan that ends without one
 * reports a failed connection. Kind 28 answers SsoWebViewClient's sign-on request (target the
 * WebView, payload the page to open): whatever the answer, the page is then loaded on the view's
 * thread, once.
 */
public final class HttpResponseCallback implements Callback, ScanListener {
    public final int kind;
    public final Object target;
    public final Object payload;
    // Kind 28: set once the page load has been posted.
    public boolean done;

    public HttpResponseCallback(int kind, Object target, Object payload) {
        this(kind, target, payload, false);
    }

    public HttpResponseCallback(int kind, Object target, Object payload, boolean done) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.done = done;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            if (!response.isSuccessful()) {
                Log.w("NexusSSO", "SSO answered HTTP " + response.code());
            }
        } finally {
            response.close();
        }
        loadPage();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.w("NexusSSO", "SSO request failed: " + e.getMessage());
        loadPage();
    }

    private void loadPage() {
        if (done) return;
        done = true;
        WebView view = (WebView) target;
        view.post(new UrlLoader(view, (String) payload, 1));
    }

    @Override
    public void onScanResult(BluetoothDevice device) {
        BleReconnectManager manager = (BleReconnectManager) target;
        String name = device.getName();
        if (!manager.scanning || name == null) return;
        manager.scanning = false;
        try {
            AppSDK.getInstance().stopScan();
        } catch (Exception ignored) {
        }
        Activity activity = (Activity) payload;
        manager.saveLastDevice(device.getAddress(), name);
        manager.connectToMac(activity, device.getAddress(), new ScanAgain(manager, activity));
    }

    @Override
    public void onScanFinish(ScanResultEvent finalState) {
        BleReconnectManager manager = (BleReconnectManager) target;
        // A device found earlier already ended the scan; only a scan that found none reports here.
        if (!manager.scanning) return;
        manager.scanning = false;
        Log.w("BT_TAP", "scan finished without a device: " + (finalState != null ? finalState.getMessage() : ""));
        if (manager.connectionListener != null) manager.connectionListener.onConnectionFailed();
    }

    /** Retry of a failed direct connect: scan again. */
    static final class ScanAgain implements Runnable {
        final BleReconnectManager manager;
        final Activity activity;

        ScanAgain(BleReconnectManager manager, Activity activity) {
            this.manager = manager;
            this.activity = activity;
        }

        @Override
        public void run() {
            manager.startScan(activity);
        }
    }
}

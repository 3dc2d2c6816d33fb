/*
 * Two background jobs share one runnable, picked by kind. Kind 0 forwards a file and strings to
 * the report screen's loadReport. Any other kind activates a device: it sends the model and serial
 * in an authenticated JSON POST and reports success or an error message on the UI thread. The
 * fields are generic slots whose types depend on kind.
 */
package app.handlers;

import android.util.Log;
import android.widget.TextView;

import app.background.DispatchRunnable;

import com.brilara.sleeptuning.BaseActivity;
import com.brilara.sleeptuning.DeviceManagementActivity;
import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.report.SleepReportActivity;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class ReportTask implements Runnable {
    public final int kind;
    public final BaseActivity target;
    public final Object payload;
    public final String model;
    public final String serial;
    public final Object extra;

    public ReportTask(BaseActivity target, Object payload, String model, String serial, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.model = model;
        this.serial = serial;
        this.extra = extra;
    }

    @Override
    public final void run() {
        BaseActivity baseActivity = this.target;
        Object extraValue = this.extra;
        Object payloadValue = this.payload;
        switch (kind) {
            // Here payload must be a File and extra a String, or the casts throw.
            case 0:
                ((SleepReportActivity) baseActivity).loadReport((File) payloadValue, this.model, this.serial, (String) extraValue);
                return;
            // Runs blocking network calls, so it must execute off the main thread. All UI updates
            // go back through runOnUiThread.
            default:
                FirebaseUser firebaseUser = (FirebaseUser) payloadValue;
                String deviceModel = this.model;
                String deviceSerial = this.serial;
                TextView textView = (TextView) extraValue;
                MediaType mediaType = DeviceManagementActivity.JSON_MEDIA_TYPE;
                DeviceManagementActivity deviceManagementActivity = (DeviceManagementActivity) baseActivity;
                try {
                    String token = Tasks.await(firebaseUser.getIdToken(false)).getToken();
                    JSONObject body = new JSONObject();
                    body.put("model", deviceModel);
                    body.put("serial", deviceSerial);
                    // The body is a JSON object holding "model" and "serial", sent with the user's
                    // ID token as a bearer token.
                    Request request = new Request.Builder().url(app.net.BackendConfig.url("https://backend.example/device/activate")).addHeader("Authorization", "Bearer " + token).post(RequestBody.create(mediaType, body.toString())).build();
                    Response response = deviceManagementActivity.httpClient.newCall(request).execute();
                    try {
                        // A missing body is read as "{}", so code becomes -1 and the failure
                        // branch runs. A non-JSON body throws JSONException, which the outer catch
                        // handles.
                        JSONObject result = new JSONObject(response.body() != null ? response.body().string() : "{}");
                        int code = result.optInt("code", -1);
                        String status = result.optString("status", "pending");
                        // Success needs both a 2xx HTTP status and "code": 200 in the body. Status
                        // defaults to "pending" when the server leaves it out.
                        if (response.isSuccessful() && code == 200) {
                            deviceManagementActivity.runOnUiThread(new DispatchRunnable(deviceManagementActivity, deviceModel, deviceSerial, status, 3));
                        } else {
                            // Uses the server's message if there is one. Otherwise it builds a
                            // message from the HTTP code, such as a 500 status filling the
                            // server-error format.
                            String message = result.optString("message", deviceManagementActivity.getString(R.string.serverErrorFormat, Integer.valueOf(response.code())));
                            deviceManagementActivity.runOnUiThread(new SleepTask(deviceManagementActivity, textView, message, 9));
                        }
                    } catch (Throwable th) {
                        // Closes the response before rethrowing. A close failure is kept as
                        // suppressed, so the first error is not lost.
                        if (response != null) {
                            try {
                                response.close();
                            } catch (Throwable closeError) {
                                th.addSuppressed(closeError);
                            }
                        }
                        throw th;
                    }
                    response.close();
                } catch (Exception e) {
                    Log.w("Lumo_Device", "activateDevice error", e);
                    // SleepTask kind 10 gets the exception itself, while kind 9 above gets a
                    // prepared message string.
                    deviceManagementActivity.runOnUiThread(new SleepTask(deviceManagementActivity, textView, e, 10));
                }
        }
    }
}

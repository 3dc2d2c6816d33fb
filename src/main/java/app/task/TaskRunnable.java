/*
 * Bundles many small tasks into one Runnable. The constructor stores a target object and an
 * integer id, and run() switches on the id, casts the target to the type that branch expects and
 * does that branch's work. The branches range from one-line view updates and lifecycle calls to
 * long blocking jobs: an audio DSL interpreter, a microphone snore monitor, an FFT breathing-rate
 * estimate and a file upload queue. Each id must be paired with a target of the type its branch
 * casts to, or run() throws ClassCastException. The blocking branches belong on a worker thread,
 * while the branches that touch views need the main thread.
 */
package app.task;

import com.brilara.sleeptuning.R;
import app.compat.ActivityLifecycleListener;
import app.compat.ActivityRecreator;
import androidx.emoji2.text.MetadataRepo;

import trace.ClasTraceLogger;
import app.common.SessionHolder;

import app.dialog.ProgressDialogFragment;

import app.billing.ServiceConnectionHandler;
import app.billing.DispatchRunnable;

import androidx.core.os.TraceCompat;

import app.launch.ActivityHelper;

import app.fonts.FontResult;

import ui.ActivityHolder;

import channel.FirestoreFailureListener;

import app.backup.DispatchTrigger;
import app.backup.EdfBackupSession;
import app.backup.TaskDispatcher;

import app.config.ConfigHolder;

import app.work.WorkQueue;

import app.emoji.JobLauncher;

import app.typeface.TypefaceFactory;

import com.google.android.material.snackbar.Snackbar;

import app.motion.SheetMotion;

import app.sheet.SheetController;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.FullyDrawnReporter;
import androidx.activity.p_2;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.brilara.sleeptuning.BciEntryActivity;
import com.brilara.sleeptuning.MainBciListener;
import com.brilara.sleeptuning.SleepResultFragment;
import com.brilara.sleeptuning.MainActivity;
import com.brilara.sleeptuning.NeuralForegroundService;
import com.brilara.sleeptuning.AnalyticsLogger;
import com.brilara.sleeptuning.RecordActivity;
import com.brilara.sleeptuning.ApiSession;
import com.brilara.sleeptuning.StatusCallbackListener;
import com.brilara.sleeptuning.StatusFeedActivity;
import com.brilara.sleeptuning.SubscriptionActivity;
import com.brilara.sleeptuning.SleepSessionController;
import com.brilara.sleeptuning.ProductItem;
import com.brilara.sleeptuning.ProductDrawerController;
import com.brilara.sleeptuning.UserManager;
import com.brilara.sleeptuning.ServiceStateListener;
import com.brilara.sleeptuning.VitalSignsSampler;
import com.brilara.sleeptuning.ui.SlideStopButton;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.firebase.appcheck.internal.DefaultTokenRefresher;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.core.TransactionRunner;
import com.google.firebase.installations.FirebaseInstallations;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dispatches on id alone. The class holds no other state, so one instance can be posted or
 * executed again and will repeat the same branch against the same target.
 */
public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run(). Ids 0 to 28 have their own cases, and any other value falls to
     * the default side-sheet settling branch.
     */
    public final int id;
    /**
     * Untyped receiver for the chosen branch. Each case casts it to a different class, so its
     * runtime type must match the id given at construction.
     */
    public final Object target;

    /**
     * Takes the target first and the id second. Callers must keep this order, because both the
     * target and the id slot accept an int through autoboxing only for the target.
     */
    public TaskRunnable(Object target, int id) {
        this.id = id;
        this.target = target;
    }

    /**
     * Estimates a breathing rate from the sampler's 4096-value ring buffer. The steps are: copy
     * the samples in time order, remove the mean, apply a Hann window, zero-pad to 8192 points and
     * run an in-place radix-2 FFT. It then searches a fixed bin band for the strongest peak,
     * refines that peak by parabolic interpolation, and judges the result by a peak-to-average
     * power ratio.
     */
    private final void estimateBreathingRate() {
        VitalSignsSampler vitalSignsSampler = (VitalSignsSampler) this.target;
        // 4096 samples from the ring buffer, zero-padded to an 8192-point FFT
        double[] real = new double[8192];
        double[] imag = new double[8192];
        // Locks the sample array so the writer cannot advance it mid-copy. Without the lock the
        // snapshot could mix old and new samples.
        synchronized (vitalSignsSampler.samples) {
            for (int i = 0; i < 4096; i++) {
                // The index reduces to (writeIndex + i) % 4096. With writeIndex 100, i = 0 reads
                // slot 100, the oldest sample, and i = 3995 wraps to slot 4095 and then slot 0
                // onward. The added 4096 keeps the operand non-negative, provided writeIndex is in
                // 0..4095.
                real[i] = vitalSignsSampler.samples[(vitalSignsSampler.writeIndex - 4096 + i + 4096) % 4096];
            }
        }
        double sum = 0.0d;
        for (int i = 0; i < 4096; i++) {
            sum += real[i];
        }
        // Subtracting the mean removes the DC offset. Otherwise bin 0 and, through window leakage,
        // the lowest bins would carry most of the energy.
        double mean = sum / 4096.0d;
        for (int i = 0; i < 4096; i++) {
            real[i] -= mean;
        }
        // Hann window
        for (int i = 0; i < 4096; i++) {
            double value = real[i];
            // The weight is 0.5 - 0.5·cos(2πi/4096). It is 0 at i = 0, 1 at i = 2048, and it
            // tapers back toward 0, which reduces spectral leakage from the cut ends of the
            // segment. Only the first 4096 entries are weighted, because the padding is already
            // zero.
            real[i] = (0.5d - Math.cos(i * 6.283185307179586d / 4096.0d) * 0.5d) * value;
        }
        // bit-reversal permutation
        int reversed = 0;
        // Walks i from 1 to 8191 while keeping reversed equal to i with its 13 bits mirrored. The
        // inner loop clears high set bits from the top down, then sets the first clear one, which
        // is an increment performed from the most significant end. Swapping only when i < reversed
        // exchanges each pair once.
        for (int i = 1; i < 8192; i++) {
            int bit = 4096;
            for (; (reversed & bit) != 0; bit >>= 1) {
                reversed ^= bit;
            }
            reversed ^= bit;
            if (i < reversed) {
                double swapReal = real[i];
                real[i] = real[reversed];
                real[reversed] = swapReal;
                double swapImag = imag[i];
                imag[i] = imag[reversed];
                imag[reversed] = swapImag;
            }
        }
        // iterative radix-2 FFT
        for (int size = 2; size <= 8192; size <<= 1) {
            double angle = -6.283185307179586d / size;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            for (int start = 0; start < 8192; start += size) {
                double twiddleReal = 1.0d;
                double twiddleImag = 0.0d;
                int half = size >> 1;
                for (int k = 0; k < half; k++) {
                    int top = start + k;
                    int bottom = half + top;
                    double topReal = real[top];
                    double topImag = imag[top];
                    double bottomReal = real[bottom];
                    double bottomImag = imag[bottom];
                    double productReal = bottomReal * twiddleReal - bottomImag * twiddleImag;
                    double productImag = bottomImag * twiddleReal + bottomReal * twiddleImag;
                    real[top] = topReal + productReal;
                    imag[top] = topImag + productImag;
                    real[bottom] = topReal - productReal;
                    imag[bottom] = topImag - productImag;
                    double nextTwiddleReal = twiddleReal * cos - twiddleImag * sin;
                    twiddleImag = twiddleImag * cos + twiddleReal * sin;
                    twiddleReal = nextTwiddleReal;
                }
            }
        }
        // strongest bin within the breathing band
        int lowBin = (int) Math.ceil(3.276800048828125d);
        int highBin = (int) Math.floor(14.745599609375d);
        int peakBin = lowBin;
        double bandPower = 0.0d;
        double peakPower = 0.0d;
        // Tracks the largest |X|² within the band and also sums the whole band, so that the peak
        // can be compared with the band's average power. A tie keeps the lower bin, because only a
        // strictly greater power replaces the peak.
        for (int bin = lowBin; bin <= highBin; bin++) {
            double power = imag[bin] * imag[bin] + real[bin] * real[bin];
            bandPower += power;
            if (power > peakPower) {
                peakBin = bin;
                peakPower = power;
            }
        }
        double peakIndex = peakBin;
        // parabolic interpolation around the peak
        if (peakBin > lowBin && peakBin < highBin) {
            double before = imag[peakBin - 1] * imag[peakBin - 1] + real[peakBin - 1] * real[peakBin - 1];
            double after = imag[peakBin + 1] * imag[peakBin + 1] + real[peakBin + 1] * real[peakBin + 1];
            double denominator = before - 2.0d * peakPower + after;
            if (Math.abs(denominator) > 1.0E-10d) {
                // Fits a parabola through the three powers and takes its vertex. With before = 2,
                // peak = 4 and after = 3, the denominator is −3 and the offset is (2 − 3)·0.5 / −3
                // ≈ +0.167 bin. The near-zero guard avoids dividing by a flat top.
                peakIndex = (before - after) * 0.5d / denominator + peakIndex;
            }
        }
        // The ratio compares the peak with the mean power of the 11 band bins. A single bin
        // carrying all of the power gives 11, and a flat band gives 1. A band with zero power
        // yields 0 and so never passes the 3.5 threshold.
        float snr = bandPower > 0.0d ? (float) (peakPower / (bandPower / (highBin - lowBin + 1))) : 0.0f;
        // Converts the fractional bin to cycles per minute. Bin 8 gives 8 × 0.030517578125 × 60 ≈
        // 14.6 per minute.
        float breathsPerMinute = (float) (peakIndex * 0.030517578125d * 60.0d);
        // Valid requires both a clear peak and a plausible rate. The 8–26 per minute window is
        // narrower than the 6–27 search band, so peaks near the band edges are rejected.
        boolean valid = snr >= 3.5f && breathsPerMinute >= 8.0f && breathsPerMinute <= 26.0f;
        String.format("BR: %.1f /min  snr=%.1f  valid=%b", Float.valueOf(breathsPerMinute), Float.valueOf(snr), Boolean.valueOf(valid));
        ServiceStateListener listener = vitalSignsSampler.listener;
        if (listener != null) {
            UserManager userManager = listener.service.serviceHelper;
        }
    }

    /**
     * Drains the "pending_uploads" path set in shared preferences by posting each file's raw bytes
     * to the backend. It blocks on each HTTP call, so it must run off the main thread. A path
     * leaves the set when its file is missing or empty, or when its upload succeeds. An HTTP error
     * status or an exception leaves the path queued for a later run.
     */
    private final void uploadPendingFiles() {
        ApiSession apiSession = (ApiSession) this.target;
        Set<String> stringSet = apiSession.prefs.getStringSet("pending_uploads", Collections.emptySet());
        if (stringSet.isEmpty()) {
            return;
        }
        stringSet.size();
        // Iterates over a copy, because the loop rewrites the stored set. Each removal also builds
        // a fresh HashSet, since the set returned by getStringSet must not be modified in place.
        for (String path : new HashSet<>(stringSet)) {
            File file = new File(path);
            if (!file.exists() || file.length() == 0) {
                Log.w("Nimbus_Data", "EDF missing/empty: " + path);
                SharedPreferences sharedPreferences = apiSession.prefs;
                // Re-reads the stored set instead of reusing stringSet. This removes only this
                // path from whatever the set holds now, including entries added after the loop
                // began.
                Set<String> storedSet = sharedPreferences.getStringSet("pending_uploads", Collections.emptySet());
                Set<String> remaining = new HashSet<>();
                remaining.addAll(storedSet);
                remaining.remove(path);
                sharedPreferences.edit().putStringSet("pending_uploads", remaining).apply();
            } else {
                try {
                    // Reads the entire file into memory in one array sized from file.length().
                    // readFully throws if the file turns out shorter than that size, and the
                    // exception leaves the path queued.
                    byte[] bytes = new byte[(int) file.length()];
                    FileInputStream fileInputStream = new FileInputStream(file);
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
                    try (DataInputStream dataInputStream = new DataInputStream(bufferedInputStream)) {
                        dataInputStream.readFully(bytes);
                    }
                    // The insertion-ordered map fixes the order of sid, device_id, uid and ts for
                    // signParams. The same ts value is then sent as the timestamp header, so the
                    // header matches what was signed.
                    LinkedHashMap<String, String> params = new LinkedHashMap<>();
                    params.put("sid", apiSession.sessionId);
                    params.put("device_id", apiSession.androidId);
                    params.put("uid", apiSession.userId);
                    params.put("ts", String.valueOf(System.currentTimeMillis()));
                    String signature = ApiSession.signParams(params);
                    RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), bytes);
                    Request request = new Request.Builder().url(app.net.BackendConfig.url("https://backend.nimbus.example/api/v1/backhaul/raw_resonance")).post(body).addHeader("X-Aika-Session-ID", apiSession.sessionId).addHeader("X-Aika-Device-ID", apiSession.androidId).addHeader("X-Aika-UID", apiSession.userId).addHeader("X-Aika-Timestamp", params.get("ts").toString()).addHeader("X-Aika-Sign", signature).build();
                    // execute() runs synchronously on the calling thread and throws IOException on
                    // network failure. The catch below logs the failure, and the path stays
                    // pending.
                    Response response = apiSession.httpClient.newCall(request).execute();
                    try {
                        if (response.isSuccessful()) {
                            file.getName();
                            SharedPreferences sharedPreferences = apiSession.prefs;
                            Set<String> storedSet = sharedPreferences.getStringSet("pending_uploads", Collections.emptySet());
                            Set<String> remaining = new HashSet<>();
                            remaining.addAll(storedSet);
                            remaining.remove(path);
                            sharedPreferences.edit().putStringSet("pending_uploads", remaining).apply();
                        } else {
                            Log.w("Nimbus_Data", "Backhaul HTTP " + response.code() + ": " + file.getName());
                        }
                    } catch (Throwable th) {
                        try {
                            response.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                        throw th;
                    }
                    response.close();
                } catch (Exception e) {
                    Log.e("Nimbus_Data", "Backhaul failed, queued for retry: " + path, e);
                }
            }
        }
    }

    @Override
    public final void run() {
        // Each case casts target to its own type and returns. No case falls through into the next
        // one.
        switch (this.id) {
            case 0: {
                // Case 0 interprets a JSON instruction list into audio. It splits the list into
                // segments at CONCAT, reads each segment's opcodes into local settings, and
                // renders the segment with either the AM_SWEEP or the AM_HOLD renderer into a
                // shared output.
                SleepTimer sessionTimer = (SleepTimer) this.target;
                // −16 is Android's audio thread priority, which asks the scheduler to favour this
                // rendering thread so that output is not starved.
                android.os.Process.setThreadPriority(-16);
                JSONObject config = sessionTimer.config;
                UserManager output = new UserManager(sessionTimer, 1);
                try {
                    JSONArray instructions = config.getJSONArray("instructions");
                    int length = instructions.length();
                    if (length == 0) {
                        UserManager.logDslError("DSL: instructions 为空");
                    } else {
                        // CONCAT splits the instruction list into segments
                        List<List<JSONObject>> segments = new ArrayList<>();
                        List<JSONObject> segment = new ArrayList<>();
                        // CONCAT only ends a non-empty segment. For example, [CARRIER, AM_SWEEP,
                        // CONCAT, CONCAT, PINK_NOISE, AM_HOLD] yields two segments, and a list
                        // made only of CONCATs yields none.
                        for (int i = 0; i < length; i++) {
                            JSONObject instruction = instructions.getJSONObject(i);
                            if ("CONCAT".equals(instruction.getString("op"))) {
                                if (!segment.isEmpty()) {
                                    segments.add(segment);
                                    segment = new ArrayList<>();
                                }
                            } else {
                                segment.add(instruction);
                            }
                        }
                        if (!segment.isEmpty()) {
                            segments.add(segment);
                        }
                        if (!segments.isEmpty()) {
                            // Both noise generators, the phase holder and layerPhases are created
                            // once, outside the segment loop. Oscillator phase and noise sequences
                            // therefore carry across segment boundaries instead of restarting.
                            Random random = new Random();
                            Random random2 = new Random();
                            double[] phase = {0.0d};
                            Iterator<List<JSONObject>> segmentIterator = segments.iterator();
                            double[] layerPhases = null;
                            while (segmentIterator.hasNext()) {
                                Iterator<JSONObject> opIterator = segmentIterator.next().iterator();
                                // These settings reset for every segment. A segment inherits
                                // nothing from the previous one except the phases and the random
                                // generators.
                                float pinkAmp = 0.0f;
                                float whiteAmp = 0.0f;
                                float mixSecond = 0.0f;
                                float fadeIn = 0.0f;
                                float fadeOut = 0.0f;
                                float pulseFreq = 0.0f;
                                float pulseDepth = 0.0f;
                                JSONObject modulation = null;
                                ActionClickListener[] layers = null;
                                float mixFirst = 1.0f;
                                float volume = 1.0f;
                                boolean hasMix = false;
                                boolean hasPulse = false;
                                String modulationOp = null;
                                while (opIterator.hasNext()) {
                                    JSONObject op = opIterator.next();
                                    String string = op.getString("op");
                                    // Within one segment, a repeated opcode overwrites the earlier
                                    // value of the same kind. An AM_HOLD after an AM_SWEEP, for
                                    // instance, makes the segment a hold.
                                    switch (string) {
                                        case "CARRIER": {
                                            JSONArray layerArray = op.getJSONArray("layers");
                                            layers = new ActionClickListener[layerArray.length()];
                                            for (int i = 0; i < layerArray.length(); i++) {
                                                JSONObject layer = layerArray.getJSONObject(i);
                                                layers[i] = new ActionClickListener((float) layer.getDouble("freq"), (float) layer.getDouble("amp"));
                                            }
                                            // Keeps the existing phase array when the new carrier
                                            // has the same number of layers, so the layers
                                            // continue smoothly. It reallocates the array,
                                            // resetting phases to 0, only when the count changes.
                                            if (layerPhases == null || layerPhases.length != layerArray.length()) {
                                                layerPhases = new double[layerArray.length()];
                                            }
                                            break;
                                        }
                                        case "PINK_NOISE":
                                            pinkAmp = (float) op.optDouble("amp", 0.5d);
                                            break;
                                        case "WHITE_NOISE":
                                            whiteAmp = (float) op.optDouble("amp", 0.5d);
                                            break;
                                        case "VOLUME_PULSE":
                                            pulseFreq = (float) op.getDouble("freq");
                                            pulseDepth = (float) op.getDouble("depth");
                                            hasPulse = true;
                                            break;
                                        case "AM_SWEEP":
                                        case "AM_HOLD":
                                            modulationOp = string;
                                            modulation = op;
                                            break;
                                        case "MIX": {
                                            JSONArray ratio = op.optJSONArray("ratio");
                                            // A missing ratio or missing entries default to 0.5
                                            // each. When a segment has no MIX at all, mixFirst
                                            // stays 1 and mixSecond stays 0, and hasMix stays
                                            // false.
                                            mixFirst = (ratio == null || ratio.length() <= 0) ? 0.5f : (float) ratio.getDouble(0);
                                            mixSecond = (ratio == null || ratio.length() <= 1) ? 0.5f : (float) ratio.getDouble(1);
                                            hasMix = true;
                                            break;
                                        }
                                        case "VOLUME":
                                            // Converts decibels to a linear gain with 10^(dB/20).
                                            // For example, −6 dB gives about 0.501 and 0 dB gives
                                            // 1.
                                            volume = (float) Math.pow(10.0d, op.getDouble("db") / 20.0d);
                                            break;
                                        case "FADE_IN":
                                            fadeIn = (float) op.getDouble("durSec");
                                            break;
                                        case "FADE_OUT":
                                            fadeOut = (float) op.getDouble("durSec");
                                            break;
                                        default:
                                            UserManager.logDslError("DSL: \u672a\u77e5 opcode '" + string + "'");
                                            // An unknown opcode stops the whole program, not just
                                            // this segment. Segments before it have already been
                                            // rendered into output.
                                            return;
                                    }
                                }
                                // A segment must have an AM_SWEEP or AM_HOLD, plus either a
                                // carrier or a noise source with positive amplitude. The first
                                // segment that fails either check ends the run, after the earlier
                                // segments have already played.
                                if (modulation == null) {
                                    UserManager.logDslError("DSL: 段内无 AM_SWEEP/AM_HOLD");
                                    return;
                                }
                                if (layers == null && pinkAmp <= 0.0f && whiteAmp <= 0.0f) {
                                    UserManager.logDslError("DSL: 段内无 CARRIER / PINK_NOISE / WHITE_NOISE");
                                    return;
                                }
                                if ("AM_SWEEP".equals(modulationOp)) {
                                    ActivityHelper.renderAmSweep(modulation, layers, layerPhases, pinkAmp, random, whiteAmp, random2, hasMix, mixFirst, mixSecond, volume, fadeIn, fadeOut, hasPulse, pulseFreq, pulseDepth, phase, output);
                                } else {
                                    ActivityHelper.renderAmHold(modulation, layers, layerPhases, pinkAmp, random, whiteAmp, random2, hasMix, mixFirst, mixSecond, volume, fadeIn, fadeOut, hasPulse, pulseFreq, pulseDepth, phase, output);
                                }
                            }
                            return;
                        }
                        UserManager.logDslError("DSL: 无有效输出");
                    }
                } catch (Exception e) {
                    UserManager.logDslError("DSL 异常: " + e.getMessage());
                }
                return;
            }
            case 1: {
                // Case 1 recreates an activity. It uses plain recreate() on API 28 and later. On
                // API 26 and 27 it needs the reflective relaunch method, and older versions need a
                // reflective stop method to be present.
                Activity activity = (Activity) this.target;
                if (activity.isFinishing()) {
                    return;
                }
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= 28) {
                    activity.recreate();
                    return;
                }
                boolean needsRelaunch = sdkInt == 26 || sdkInt == 27;
                Method relaunchMethod = ActivityRecreator.relaunchMethod;
                // Takes the reflective path only when every handle needed for this API level was
                // resolved. Otherwise, or when the token or thread is null, or when any reflection
                // call throws, execution falls through to plain recreate() at the end.
                if ((!needsRelaunch || relaunchMethod != null) && (ActivityRecreator.stopMethod != null || ActivityRecreator.stopMethodLegacy != null)) {
                    try {
                        Object token = ActivityRecreator.tokenField.get(activity);
                        if (token != null) {
                            Object activityThread = ActivityRecreator.threadField.get(activity);
                            if (activityThread != null) {
                                Application application = activity.getApplication();
                                ActivityLifecycleListener activityLifecycleListener = new ActivityLifecycleListener(activity);
                                // Registers the listener before the relaunch and posts the token
                                // to it first. The main handler then runs that task before
                                // anything the relaunch itself queues later.
                                application.registerActivityLifecycleCallbacks(activityLifecycleListener);
                                Handler mainHandler = ActivityRecreator.mainHandler;
                                mainHandler.post(new app.compat.TaskRunnable(0, activityLifecycleListener, token));
                                try {
                                    if (sdkInt == 26 || sdkInt == 27) {
                                        // Nine arguments are passed to the reflective relaunch
                                        // method on API 26 and 27. Any mismatch with the platform
                                        // signature throws, which the outer catch turns into the
                                        // plain recreate() fallback.
                                        relaunchMethod.invoke(activityThread, token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                    } else {
                                        activity.recreate();
                                    }
                                } finally {
                                    // Posting from finally queues this second task even when the
                                    // relaunch throws, so it always follows the one posted before
                                    // the relaunch.
                                    mainHandler.post(new app.compat.TaskRunnable(1, application, activityLifecycleListener, false));
                                }
                                return;
                            }
                        }
                    } catch (Throwable unused) {
                    }
                }
                activity.recreate();
                return;
            }
            case 2: {
                ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) this.target;
                // Case 2 acts only while the fragment is attached, because dismissing a detached
                // dialog would fail. A dialog without a listener is simply dismissed, and no
                // session starts.
                if (progressDialogFragment.isAdded()) {
                    progressDialogFragment.dismiss();
                    ClasTraceLogger clasTraceLogger = progressDialogFragment.listener;
                    if (clasTraceLogger != null) {
                        SleepSessionController sleepSessionController = (SleepSessionController) clasTraceLogger.controller;
                        sleepSessionController.startSession((ProductItem) clasTraceLogger.item, clasTraceLogger.extra);
                        MainActivity mainActivity = sleepSessionController.sessionManager.activity;
                        // The service is only looked at while it is bound. With the signal checked,
                        // its closed loop goes straight to DETECTING (state 2) after startSession.
                        NeuralForegroundService neuralForegroundService = mainActivity.serviceBound ? mainActivity.neuralService : null;
                        if (neuralForegroundService != null && neuralForegroundService.sleepController != null) {
                            // Writes the controller's state field directly instead of going
                            // through a method.
                            neuralForegroundService.sleepController.state = 2;
                        }
                    }
                }
                return;
            }
            case 3: {
                SlideStopButton slideStopButton = (SlideStopButton) this.target;
                // Case 3 ends the running program when the slide-to-stop gesture completes. It
                // does nothing if no program is active, so repeated triggers are harmless.
                final SleepSessionController sleepSessionController = ((StatusCallbackListener) slideStopButton.slideListener).owner;
                if (sleepSessionController.activeProgram != null) {
                    sleepSessionController.endActive();
                }
                return;
            }
            case 4: {
                EdfBackupSession edfBackupSession = (EdfBackupSession) this.target;
                SessionHolder sessionHolder = edfBackupSession.holder;
                if (sessionHolder != null) {
                    FirestoreFailureListener failureListener = (FirestoreFailureListener) sessionHolder.failureListener;
                    // Case 4 proceeds only while the failure listener is neither completed nor
                    // cancelled. In every case it then clears pending, so the session no longer
                    // refers to this task.
                    if (!failureListener.completed && !failureListener.cancelled) {
                        sessionHolder.proceed();
                    }
                }
                edfBackupSession.pending = null;
                return;
            }
            case 5: {
                TaskDispatcher taskDispatcher = ((DispatchTrigger) this.target).dispatcher;
                // Case 5 does no work itself. It hands the dispatcher's own id-11 DispatchRunnable
                // to the dispatcher's executor.
                taskDispatcher.executor.execute(new DispatchRunnable(taskDispatcher, 11));
                return;
            }
            case 6: {
                ConfigHolder configHolder = (ConfigHolder) this.target;
                // Case 6 wraps the config holder in an id-5 ActivityHolder and hands it to the
                // config holder's work queue.
                ActivityHolder activityHolder = new ActivityHolder(configHolder, 5);
                ((WorkQueue) configHolder.queue).enqueue(activityHolder);
                return;
            }
            case 7: {
                // Case 7 loads emoji font metadata. It fetches the font, builds a Typeface,
                // memory-maps the same font file and creates a MetadataRepo from the two. Every
                // outcome is reported once to the callback, through onLoaded or onFailed.
                JobLauncher jobLauncher = (JobLauncher) this.target;
                synchronized (jobLauncher.lock) {
                    // A null callback means the loader was already cleaned up or never given a
                    // callback, so the method returns before doing any font work.
                    if (jobLauncher.callback == null) {
                        return;
                    }
                }
                try {
                    FontResult fontResult = jobLauncher.retrieveFontInfo();
                    int resultCode = fontResult.resultCode;
                    if (resultCode == 2) {
                        synchronized (jobLauncher.lock) {
                        }
                    }
                    // Any non-zero result code becomes a RuntimeException. The outer catch reports
                    // it through onFailed and then runs cleanUp.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    MetadataRepo metadataRepo;
                    try {
                        TraceCompat.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        Context context = jobLauncher.context;
                        FontResult[] fonts = {fontResult};
                        Typeface typeface = TypefaceFactory.impl.createTypeface(context, fonts, 0);
                        java.nio.ByteBuffer buffer = androidx.core.graphics.TypefaceCompatUtil.mmap(jobLauncher.context, null, fontResult.uri);
                        // Both the Typeface and the mapped buffer are required, because
                        // MetadataRepo.create reads the glyph metadata from the buffer and keeps
                        // the Typeface for drawing.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            TraceCompat.beginSection("EmojiCompat.MetadataRepo.create");
                            metadataRepo = MetadataRepo.create(typeface, buffer);
                        } finally {
                            // Trace sections must close in reverse order of opening. These nested
                            // finally blocks end the inner section before the outer one, even when
                            // an exception is thrown.
                            TraceCompat.endSection();
                        }
                    } finally {
                        TraceCompat.endSection();
                    }
                    // Re-reads the callback under the lock, because it may have been cleared while
                    // the font was being loaded. A cleared callback drops the result silently.
                    synchronized (jobLauncher.lock) {
                        androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback callback = jobLauncher.callback;
                        if (callback != null) {
                            callback.onLoaded(metadataRepo);
                        }
                    }
                    jobLauncher.cleanUp();
                } catch (Throwable th) {
                    synchronized (jobLauncher.lock) {
                        androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback callback = jobLauncher.callback;
                        if (callback != null) {
                            callback.onFailed(th);
                        }
                    }
                    jobLauncher.cleanUp();
                }
                return;
            }
            case 8:
                ((ComponentActivity) this.target).invalidateMenu();
                return;
            case 9:
                ((FullyDrawnReporter) this.target).fullyDrawnReported();
                return;
            case 10:
                ((p_2) this.target).a();
                return;
            case 11: {
                ProcessLifecycleOwner processLifecycleOwner = (ProcessLifecycleOwner) this.target;
                // Case 11 dispatches pause before stop, matching the lifecycle order in which an
                // owner moves from resumed to started to created.
                processLifecycleOwner.dispatchPauseIfNeeded$lifecycle_process();
                processLifecycleOwner.dispatchStopIfNeeded$lifecycle_process();
                return;
            }
            case 12:
                ((ScrollView) this.target).fullScroll(130);
                return;
            case 13:
                estimateBreathingRate();
                return;
            case 14:
                ((BciEntryActivity) this.target).launchMainActivity();
                return;
            case 15:
                ((AlertDialog) this.target).dismiss();
                return;
            case 16: {
                ServiceConnectionHandler serviceConnectionHandler = (ServiceConnectionHandler) ((UserManager) this.target).target;
                MainActivity mainActivity = (MainActivity) serviceConnectionHandler.owner;
                TextView textView = mainActivity.primaryIndexText;
                if (textView != null) {
                    // Case 16 scales each index and clamps the result to 5..99. For example, a
                    // primary index of 3.2 shows round(25.6) = 26, 0.2 shows 5 instead of 2, and a
                    // secondary index of 60 shows 99 instead of 108.
                    textView.setText(String.valueOf(Math.max(5, Math.min(99, Math.round(mainActivity.primaryIndex * 8.0f)))));
                }
                // Re-fetches the owner for the second and third labels. It is the same object as
                // mainActivity, so all three labels read the same activity.
                MainActivity hostActivity = (MainActivity) serviceConnectionHandler.owner;
                TextView textView2 = hostActivity.secondaryIndexText;
                if (textView2 != null) {
                    textView2.setText(String.valueOf(Math.max(5, Math.min(99, Math.round(hostActivity.secondaryIndex * 1.8f)))));
                }
                TextView textView3 = hostActivity.tertiaryIndexText;
                if (textView3 != null) {
                    textView3.setText(String.valueOf(Math.max(5, Math.min(99, Math.round(hostActivity.tertiaryIndex * 8.0f)))));
                }
                return;
            }
            case 17: {
                View view = ((MainBciListener) this.target).activity.findViewById(android.R.id.content);
                // A Snackbar duration of 0 is LENGTH_LONG. It is anchored to the activity's
                // content root.
                Snackbar.make(view, view.getResources().getText(R.string.headband_signal_lost), 0).show();
                return;
            }
            case 18: {
                ProductDrawerController productDrawerController = (ProductDrawerController) this.target;
                // Case 18 monitors snoring from the microphone: mono 16-bit PCM at 16 kHz, with a
                // driver buffer of at least 16384 bytes. It loops until the controller's
                // AtomicBoolean turns false. A per-minute CSV line is written through
                // writeSnoreLine.
                int bufferSize = Math.max(AudioRecord.getMinBufferSize(16000, 16, 2), 16384);
                AudioRecord audioRecord = null;
                PrintWriter printWriter = null;
                try {
                    audioRecord = new AudioRecord(1, 16000, 16, 2, bufferSize);
                    // A state other than 1 (STATE_INITIALIZED) means the recorder could not be set
                    // up. The branch then releases it and returns before opening the output file.
                    if (audioRecord.getState() != 1) {
                        Log.e("Nimbus_SnoreMonitor", "AudioRecord 初始化失败");
                        try {
                            audioRecord.stop();
                            audioRecord.release();
                        } catch (Exception ignored) {
                        }
                        return;
                    }
                    // The file is truncated on each run. The header names the columns written per
                    // minute by writeSnoreLine.
                    printWriter = new PrintWriter(new FileWriter(new File((String) productDrawerController.listener), false));
                    printWriter.println("minute,dbRms,snoringSeconds,maskedSec");
                    if (AnalyticsLogger.isBusy()) {
                        // Marks in the CSV that playback was already running when monitoring
                        // started.
                        printWriter.printf("PLAYBACK_START,%d%n", Long.valueOf(System.currentTimeMillis()));
                        printWriter.flush();
                    }
                    audioRecord.startRecording();
                    short[] buffer = new short[1024];
                    long minuteStart = System.currentTimeMillis();
                    // Each full 1024-sample read covers 0.064 s, so 32 chunks add up to 2.048 s.
                    double chunkSeconds = 1024 / 16000.0d;
                    double sumSquares = 0.0d;
                    double snoringSeconds = 0.0d;
                    double maskedSeconds = 0.0d;
                    int sampleCount = 0;
                    int minute = 0;
                    int loudChunks = 0;
                    // Spins on the flag with a blocking read. A read of zero or less, such as an
                    // error code, just retries without changing any counters.
                    while (((AtomicBoolean) productDrawerController.state).get()) {
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        if (read <= 0) {
                            continue;
                        }
                        if (AnalyticsLogger.isBusy()) {
                            // while playback runs only the masked time is counted
                            maskedSeconds += chunkSeconds;
                            // Minute boundaries use wall-clock time. A line is written at the
                            // first chunk after 60 s have elapsed, so consecutive lines can be
                            // slightly longer than a minute apart.
                            if (System.currentTimeMillis() - minuteStart >= 60000) {
                                ProductDrawerController.writeSnoreLine(printWriter, minute, sumSquares, sampleCount, snoringSeconds, maskedSeconds);
                                minuteStart = System.currentTimeMillis();
                                minute++;
                                sumSquares = 0.0d;
                                sampleCount = 0;
                                snoringSeconds = 0.0d;
                                maskedSeconds = 0.0d;
                            }
                            loudChunks = 0;
                            continue;
                        }
                        double energy = 0.0d;
                        for (int i = 0; i < read; i++) {
                            // Normalises each sample to about −1..1. A chunk counts as loud when
                            // its RMS exceeds 0.013 of full scale.
                            double sample = buffer[i] / 32767.0d;
                            energy = sample * sample + energy;
                        }
                        double rms = Math.sqrt(energy / read);
                        sumSquares += energy;
                        sampleCount += read;
                        // 32 consecutive loud chunks count as snoring, including the run-up
                        if (rms > 0.013d) {
                            loudChunks++;
                            if (loudChunks == 32) {
                                // On the 32nd consecutive loud chunk, the whole 2.048 s run is
                                // credited at once, and each further loud chunk adds 0.064 s. A
                                // run of 31 loud chunks then a quiet one adds nothing.
                                snoringSeconds = 32.0d * chunkSeconds + snoringSeconds;
                            } else if (loudChunks > 32) {
                                snoringSeconds += chunkSeconds;
                            }
                        } else {
                            loudChunks = 0;
                        }
                        if (System.currentTimeMillis() - minuteStart >= 60000) {
                            ProductDrawerController.writeSnoreLine(printWriter, minute, sumSquares, sampleCount, snoringSeconds, maskedSeconds);
                            minuteStart = System.currentTimeMillis();
                            minute++;
                            sumSquares = 0.0d;
                            sampleCount = 0;
                            snoringSeconds = 0.0d;
                            maskedSeconds = 0.0d;
                            // Resetting the loud-run counter at a minute boundary means a snore
                            // spanning the boundary must again reach 32 chunks before the new
                            // minute counts it.
                            loudChunks = 0;
                        }
                    }
                    // The normal exit stops the recorder before closing the file. Stop failures
                    // are ignored so that the CSV is still flushed and closed.
                    try {
                        audioRecord.stop();
                        audioRecord.release();
                    } catch (Exception ignored) {
                    }
                    printWriter.flush();
                    printWriter.close();
                } catch (Exception e) {
                    Log.e("Nimbus_SnoreMonitor", "鼾声监测异常", e);
                    if (audioRecord != null) {
                        try {
                            audioRecord.stop();
                            audioRecord.release();
                        } catch (Exception ignored) {
                        }
                    }
                    if (printWriter != null) {
                        printWriter.flush();
                        printWriter.close();
                    }
                } catch (Throwable th) {
                    if (audioRecord != null) {
                        try {
                            audioRecord.stop();
                            audioRecord.release();
                        } catch (Exception ignored) {
                        }
                    }
                    if (printWriter != null) {
                        printWriter.flush();
                        printWriter.close();
                    }
                    throw th;
                }
                return;
            }
            case 19:
                // Case 19 blocks on network calls, so it must run on a background thread.
                uploadPendingFiles();
                return;
            case 20:
                ((RecordActivity) this.target).saveButton.setVisibility(View.GONE);
                return;
            case 21: {
                SleepResultFragment sleepResultFragment = (SleepResultFragment) this.target;
                Toast.makeText(sleepResultFragment.getContext(), R.string.shared_to_community, Toast.LENGTH_SHORT).show();
                // Case 21 uses requireActivity after dismiss, which assumes the fragment is still
                // attached when the task runs. The extra asks the feed screen to open on its
                // reports view.
                sleepResultFragment.dismiss();
                Intent intent = new Intent(sleepResultFragment.requireActivity(), StatusFeedActivity.class);
                intent.putExtra("show_reports", true);
                sleepResultFragment.requireActivity().startActivity(intent);
                return;
            }
            case 22:
                ((LinearLayout) this.target).animate().translationX(0.0f).setDuration(150L).start();
                return;
            case 23: {
                SubscriptionActivity subscriptionActivity = (SubscriptionActivity) this.target;
                // Case 23 reloads plan data before refreshing the views, so the views show the
                // updated plans.
                subscriptionActivity.refreshPlans();
                subscriptionActivity.refreshViews();
                return;
            }
            case 24:
                ((com.google.android.material.timepicker.e_2) this.target).m();
                return;
            case 25:
                DefaultTokenRefresher.b((DefaultTokenRefresher) this.target);
                return;
            case 26:
                ((ListenerRegistration) this.target).remove();
                return;
            case 27:
                TransactionRunner.b((TransactionRunner) this.target);
                return;
            case 28:
                FirebaseInstallations.d((FirebaseInstallations) this.target);
                return;
            default: {
                // The default branch continues or finishes a side-sheet settle. Clearing
                // settlingPosted first lets a new settle task be posted while this one runs.
                SheetController sheetController = (SheetController) this.target;
                sheetController.settlingPosted = false;
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) sheetController.behavior;
                SheetMotion sheetMotion = sheetController.motion;
                // Keeps settling toward the target while the motion helper reports unfinished
                // movement. Once motion stops, a sheet still in state 2 (settling) is snapped to
                // its target state.
                if (sheetMotion != null && sheetMotion.continueSettling()) {
                    sheetController.continueSettlingTo(sheetController.targetState);
                } else if (sideSheetBehavior.getState() == 2) {
                    sideSheetBehavior.setState(sheetController.targetState);
                }
                return;
            }
        }
    }
}

/*
 * Relays recorder SDK callbacks onto an exporter. For a session recording it opens per-segment
 * side outputs named after the new recording's path: a mic snore monitor thread, a stage CSV, a
 * .stage backup path, a trace CSV, an .info JSON file and a .aika backup, and then posts a timeout
 * task. warmup splits each callback: warmup recordings only track and later delete their temp file
 * and deliver a null pending result, while an auto-stopped session finalizes its segment and
 * schedules an immediate restart. The same two fields also drive a text-direction check and a
 * billing event logger.
 */
package app.billing;

import android.content.Context;
import android.util.Log;

import com.brilara.sleeptuning.OfflineEdfExporter;
import com.brilara.sleeptuning.ProductDrawerController;
import com.google.android.gms.internal.play_billing.zze;
import com.google.android.gms.internal.play_billing.zzlk;

import androidx.core.content.ContextCompat;
import event.LogEvent;
import logging.EventSink;
import recording.EdfRecorder;
import trace.ClasTraceLogger;
import app.task.TaskRunnable;
import text.DirectionAlgorithm;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.MergeDataEvent;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.RecordEventCode;
import valnotix.sdk.core.interfaces.RecordListener;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each method casts target to the type it needs: OfflineEdfExporter for the record callbacks, EventSink
 * for logBillingEvent. A handler built with another target throws ClassCastException on those
 * calls. isRtl is the exception, since it only checks target for null.
 */
public final class RecordEventHandler implements RecordListener {

    /**
     * @return true 若当前处于预热模式。
     */
    public boolean isWarmup() {
        return warmup;
    }

    public Object target;
    /**
     * In record callbacks this selects the warmup path; isRtl returns it as the fallback answer,
     * and logBillingEvent skips sending while it is true.
     */
    public boolean warmup;

    public RecordEventHandler(Object target, boolean warmup) {
        this.target = target;
        this.warmup = warmup;
    }

    /**
     * 按首个强方向字符判断文本是否从右到左；找不到强方向字符时返回默认值。
     */
    public boolean isRtl(CharSequence text, int count) {
        // count must lie within 0..text.length(); for "abc", a count of 4 or -1 throws.
        if (text == null || count < 0 || text.length() - count < 0) {
            throw new IllegalArgumentException();
        }
        // A null target answers with the fallback without scanning any text.
        if (target == null) {
            return isWarmup();
        }
        // 0 = 从右到左, 1 = 从左到右, 2 = 尚未确定
        int result = 2;
        // Scans only the first count chars and stops at the first strong one; neutral chars such
        // as digits and spaces leave the result undecided, so digits and spaces followed by a
        // Hebrew letter yield true.
        for (int i = 0; i < count && result == 2; i++) {
            switch (Character.getDirectionality(text.charAt(i))) {
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                    result = 1;
                    break;
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                    result = 0;
                    break;
                default:
                    result = 2;
                    break;
            }
        }
        if (result == 0) {
            return true;
        }
        if (result == 1) {
            return false;
        }
        // No strong char in range, including count 0, falls back to the warmup value.
        return isWarmup();
    }

    public void logBillingEvent(zzlk event) {
        if (warmup) {
            zze.zzl("BillingLogger", "Skipping logging since initialization failed.");
            return;
        }
        // Exceptions from the send, including a failed cast of target, are caught and only logged.
        try {
            ((EventSink) target).send(new LogEvent(event, null));
        } catch (Throwable e) {
            zze.zzl("BillingLogger", "logging failed.");
        }
    }

    @Override
    public void onStartRecord(String currentEdfPath) {
        ((OfflineEdfExporter) target).currentEdfPath = currentEdfPath; // 始终设置
        ((OfflineEdfExporter) target)._edfSessionStartMs = System.currentTimeMillis();

        // Path and start time above are set for warmup too; only a session clears the finished and
        // finalizing flags and starts the side outputs.
        if (!warmup) {
            ((OfflineEdfExporter) target).publishStatus("⏺ Recording started");
            ((OfflineEdfExporter) target)._edfFinished = false;
            ((OfflineEdfExporter) target)._edfFinalizing = false;

            // All side outputs hang off the listener's service; without a listener the session
            // gets none of them, nor the timeout.
            if (((OfflineEdfExporter) target).recordingListener != null) {
				
				// 启动 Mic 鼾声监测
                com.brilara.sleeptuning.NeuralForegroundService _svc = ((OfflineEdfExporter) target).recordingListener.service;
                // sessionId is the path's base file name and later names the .stage backup and the
                // SESSION_START trace line.
                _svc.sessionId = com.brilara.sleeptuning.NeuralForegroundService.baseFileName(currentEdfPath);
                String _snorePath = com.brilara.sleeptuning.ProductDrawerController.toSnorePath(currentEdfPath);
                if (_snorePath != null) {
                    ProductDrawerController _monitor = _svc.snoreMonitor;
                    // Any result other than 0 (PERMISSION_GRANTED) skips snore monitoring while
                    // the rest of setup continues.
                    if (ContextCompat.checkSelfPermission((Context) _monitor.host,
                            "android.permission.RECORD_AUDIO") != 0) {
                        Log.w("Aika_SnoreMonitor", "RECORD_AUDIO 未授权，跳过鼾声监测");
                    } else {
                        // A monitor still flagged running from the previous segment is stopped,
                        // and its thread gets up to 500 ms to end; an interrupt during the wait is
                        // swallowed.
                        if (((AtomicBoolean) _monitor.state).get()) {
                            Log.w("Aika_SnoreMonitor",
                                    "重复 start，先停旧录制再开新录制（auto-segment 切片场景）");
                            _monitor.stop();
                            Thread _oldThread = (Thread) _monitor.repository;
                            if (_oldThread != null) {
                                try {
                                    _oldThread.join(500L);
                                } catch (InterruptedException ignored) {
                                }
                            }
                        }
                        // The new path is stored on the monitor and in the static markerPath
                        // before the thread starts.
                        _monitor.listener = _snorePath;
                        ProductDrawerController.markerPath = _snorePath;
                        ((AtomicBoolean) _monitor.state).set(true);
                        // The running flag is set before the thread exists, so a later start sees
                        // it and stops this one first; the thread is a daemon, so it does not keep
                        // the process alive.
                        Thread _thread = new Thread(new TaskRunnable(_monitor, 18), "MicSnoreMonitor");
                        _monitor.repository = _thread;
                        _thread.setDaemon(true);
                        ((Thread) _monitor.repository).start();
                    }
                }

				
                // 启动分期日志
                String _stagePath = EdfRecorder.toStagePath(currentEdfPath);
                // Under the recorder's lock, any running stage log is stopped, parent folders are
                // created and the file is truncated with a header; on failure the writer is
                // cleared and running is not set here.
                if (_stagePath != null) {
                    EdfRecorder _stageLog = _svc.edfRecorder;
                    synchronized (_stageLog) {
                        if (((AtomicBoolean) _stageLog.running).get()) {
                            _stageLog.stop();
                        }
                        try {
                            File _file = new File(_stagePath);
                            File _parent = _file.getParentFile();
                            if (_parent != null && !_parent.exists()) {
                                _parent.mkdirs();
                            }
                            // false truncates instead of appending; true makes each println flush.
                            PrintWriter _writer = new PrintWriter(new FileWriter(_file, false), true);
                            _stageLog.writer = _writer;
                            _writer.println("ts_ms,event,v1,v2");
                            ((PrintWriter) _stageLog.writer).flush();
                            _stageLog.path = _stagePath;
                            ((AtomicBoolean) _stageLog.running).set(true);
                        } catch (Exception e) {
                            Log.e("Aika_StageLogger", "启动失败: " + e.getMessage(), e);
                            _stageLog.writer = null;
                        }
                    }
                }

				
                // 每次录制（含 auto-segment 切片重启）重建 .stage 备份路径。
                java.io.File _filesDir = _svc.getExternalFilesDir(null);
                // Rebuilt on every session start: null when there is no external files dir or
                // sessionId is empty, otherwise <filesDir>/<sessionId>.stage, so night1 gives
                // night1.stage.
                _svc.stageBackupTarget = (_filesDir != null
                        && _svc.sessionId != null && !_svc.sessionId.isEmpty())
                        ? new java.io.File(_filesDir, _svc.sessionId + ".stage").getAbsolutePath()
                        : null;

				
                String _clasPath = ClasTraceLogger.toTracePath(currentEdfPath);
                if (_clasPath != null) {
                    ClasTraceLogger _tracer = _svc.sessionTracker;
                    // Without a tracer no trace file is opened and no SESSION_START line is
                    // logged.
                    if (_tracer != null) {
                        synchronized (_tracer) {
                            if (((AtomicBoolean) _tracer.running).get()) {
                                _tracer.stop();
                            }
                            try {
                                File _file = new File(_clasPath);
                                File _parent = _file.getParentFile();
                                if (_parent != null && !_parent.exists()) {
                                    _parent.mkdirs();
                                }
                                // Unlike the stage log this writer has no autoflush, so the header
                                // is flushed explicitly and eventCount restarts at 0.
                                PrintWriter _writer = new PrintWriter(new FileWriter(_file, false));
                                _tracer.writer = _writer;
                                _writer.println("ts_ms,event,fields");
                                ((PrintWriter) _tracer.writer).flush();
                                _tracer.eventCount = 0;
                                ((AtomicBoolean) _tracer.running).set(true);
                            } catch (Exception e) {
                                Log.e("Aika_ClasTrace", "启动失败: " + e.getMessage(), e);
                                _tracer.writer = null;
                            }
                        }
                        // The service's tracer becomes the static active one just before
                        // SESSION_START is logged with session, product and path.
                        ClasTraceLogger.active =
                                _svc.sessionTracker;
                        ClasTraceLogger.log(
                                "SESSION_START",
                                "sessionId=" + _svc.sessionId
                                + " productId=" + _svc.lastStatus
                                + " edfPath=" + currentEdfPath);
                    }
                }

				
                try {
                    // Strips one known EDF suffix to name the .info file: /x/n1.edf and
                    // /x/n1.edf.data both give /x/n1.info, while /x/n1.bin gives /x/n1.bin.info.
                    String _infoBase = currentEdfPath.endsWith(".edf")
                            ? currentEdfPath.substring(0, currentEdfPath.length() - 4)
                            : currentEdfPath.endsWith(".edf.data")
                            ? currentEdfPath.substring(0, currentEdfPath.length() - ".edf.data".length())
                            : currentEdfPath.endsWith(".edf.aika")
                            ? currentEdfPath.substring(0, currentEdfPath.length() - ".edf.aika".length())
                            : currentEdfPath;
                    java.io.File _infoFile = new java.io.File(_infoBase + ".info");
                    java.io.FileWriter _infoWriter = new java.io.FileWriter(_infoFile);
                    try {
                        // productId and productName both take lastStatus; the file is overwritten
                        // on each start.
                        _infoWriter.write("{\"productId\":\"" + _svc.lastStatus + "\",\"productName\":\"" 
                                + _svc.lastStatus + "\"}");
                    } finally {
                        // Closing in finally releases the file even if write throws; any failure
                        // is only logged.
                        _infoWriter.close();
                    }
                } catch (Exception ex) {
                    android.util.Log.e("Aika_Service", 
                            ".info 伴随文件写入失败: " + ex.getMessage());
                }

				
                try {
                    // The backup name appends .aika to the full path, as in /x/n1.edf.aika, and
                    // its absolute path is shared with the exporter; failure clears edfWriter but
                    // leaves the main recording running.
                    java.io.File aikaFile = new java.io.File(currentEdfPath + ".aika");
                    com.brilara.sleeptuning.EdfWriter aw = new com.brilara.sleeptuning.EdfWriter();
                    aw.writeHeader(aikaFile);
                    _svc.edfWriter = aw;
                    // 把 .aika 路径共享给 OfflineEdfExporter
                    _svc.offlineExporter.fallbackAikaPath = aikaFile.getAbsolutePath();
                    aikaFile.getAbsolutePath();
                } catch (Exception ex) {
                    android.util.Log.e("Aika_Service", 
                            "自管 EDF 备份创建失败（不影响主录制）: " + ex.getMessage());
                    _svc.edfWriter = null;
                }

				
                // timeoutTask is posted 30 s after every session start, auto-segment restarts
                // included.
                _svc.mainHandler.postDelayed(_svc.timeoutTask, 30_000L);
            }
        }
    }
	
    @Override
    public void mergeStart() {
    }
	
    @Override
    public void onRecording() {
    }

    @Override
    public void onStopRecord(boolean merging) {
        String stoppedPath = ((OfflineEdfExporter) target).currentEdfPath;
        
        // Session stops need no work here, and merging is ignored; a warmup stop clears path and
        // start time, deletes the temp file and resolves the pending result with null.
        if (warmup) {
            // Warmup: SDK warmup recording ended, delete temp file
            String oldPath = ((OfflineEdfExporter) target).currentEdfPath;
            ((OfflineEdfExporter) target).currentEdfPath = null;
            ((OfflineEdfExporter) target)._edfSessionStartMs = 0L;
            if (oldPath != null) {
                // The delete result is ignored.
                new File(oldPath).delete();
            }
            ((OfflineEdfExporter) target).deliverPendingResult(null);
        }
    }

    @Override
    public void mergeProgress(int progress) {
    }

    @Override
    public void mergeFinish(String file) {
    }

    @Override
    public void mergeFailure(MergeDataEvent event) {
    }

    @Override
    public void onAutoStopRecord() {
        Log.w("Aika_EdfCtrl", "SDK onAutoStopRecord (sleepCnt触发): "
                + ((OfflineEdfExporter) target).currentEdfPath + (warmup ? " [warmup]" : " [session]"));
        
        // Same warmup cleanup as onStopRecord, then returns before the session handling.
        if (warmup) {

// Warmup recording auto-stopped — delete temp file
            String path = ((OfflineEdfExporter) target).currentEdfPath;
            ((OfflineEdfExporter) target).currentEdfPath = null;
            ((OfflineEdfExporter) target)._edfSessionStartMs = 0L;
            if (path != null) new File(path).delete();
            ((OfflineEdfExporter) target).deliverPendingResult(null);
            return;
        }

        // 正式录制被SDK auto-stop — 保存当前片段，立即restart续录
        Log.w("Aika_EdfCtrl", "SDK 触发 autoStop，保存当前片段后重启录制继续全夜采集");

        // The segment is finalized under the reason auto-segment and a restart is scheduled with 0
        // delay; when the next recording reports onStartRecord, its session branch stops and
        // reopens the snore, stage and trace outputs.
        String oldPath = ((OfflineEdfExporter) target).currentEdfPath;

        ((OfflineEdfExporter) target).finalizeSession("auto-segment", null, false);
        ((OfflineEdfExporter) target).scheduleRestart(0);
    }

    @Override
    public void onRecordFailure(RecordEventCode eventCode) {
        // A failure is only logged and published as status; recording fields are left as they are.
        Log.e("Aika_EdfCtrl", "SDK 录制失败: " + eventCode);
        String msg ="❌ Record failed: " + eventCode;
        ((OfflineEdfExporter) target).publishStatus(msg);
    }

    /**
     * defaultIsRtl is stored as warmup, so isRtl returns it when no strong char is found.
     */
    public RecordEventHandler(DirectionAlgorithm algorithm, boolean defaultIsRtl) {
        this.target = algorithm;
        this.warmup = defaultIsRtl;
    }

    public RecordEventHandler(boolean warmup, String target) {
        this.warmup = warmup;
        this.target = target;
    }

    /**
     * Leaves target null and warmup false, so isRtl returns false for any valid input without
     * scanning.
     */
    public RecordEventHandler() {
    }
}

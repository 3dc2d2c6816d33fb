/*
 * Runs one recording session for the owning service. startSdkRecording builds a timestamped EDF
 * path and starts the SDK recorder, and stopRecordingAndNotify parks a stop callback.
 * finalizeSession stops the SDK and picks the SDK file or the self-managed .aika backup by header
 * completeness and record count. It then exports .clas in the background, and either discards a
 * short session or renames it by wake date and copies it to public Downloads. The volatile flags,
 * currentEdfPath and _edfSessionStartMs gate repeated stop and finalize calls; resetSessionState
 * clears them and releases the parked callback. Main-thread work posted under LOCK can be
 * cancelled in bulk by finalizeSession.
 */
package com.brilara.sleeptuning;

import android.content.Context;
import android.util.Log;

import com.brilara.sleeptuning.db.AikaDatabase;

import valnotix.sdk.core.AppSDK;
import valnotix.sdk.core.bean.SchemeInfoBean;
import valnotix.sdk.core.bean.SleepSchemeType;
import valnotix.sdk.core.bean.UserInfoBean;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.DeviceInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * EDF 录制生命周期控制器：启动 SDK 录制、结束会话、按起床日期重命名并做公开备份。
 */
public final class OfflineEdfExporter {
    private static final String TAG = "Aika_EdfCtrl";
    /**
     * The owning service, used as the Context for storage directories, the content resolver and
     * shared preferences, and passed to the uploader and the reconnect manager.
     */
    public final NeuralForegroundService service;

    // 录制会话开始时间（ms），0 表示未记录
    public volatile long _edfSessionStartMs = 0L;
    // finalizeSession 执行中 / 会话已结束
    public volatile boolean _edfFinalizing = false;
    /**
     * Set only by a finalize whose reason is not auto-segment, and never cleared in this class.
     * Once it is set, every later finalizeSession and stopRecordingAndNotify call is ignored.
     */
    public volatile boolean _edfFinished   = false;

    public OfflineEdfExporter(NeuralForegroundService service) {
        this.service = service;
    }

    /**
     * auto-segment 重启重试间隔（ms），6 档阶梯：2s / 5s / 10s / 30s / 60s / 120s。
     */
    public static final int[] RETRY_DELAYS_MS = {2_000, 5_000, 10_000, 30_000, 60_000, 120_000};

    /**
     * mainHandler 上延时任务的 token，finalizeSession 时据此撤销所有 pending 任务。
     */
    public static final Object LOCK = new Object();

    /**
     * Holds at most one callback. A second stopRecordingAndNotify before finalize overwrites the
     * first, and deliverPendingResult nulls it so it is posted at most once.
     */
    public volatile StringResultCallback pendingStopCallback;
    // 录制监听器
    public volatile ServiceStateListener recordingListener;
    // 当前 SDK 录制的 EDF 路径
    public volatile String currentEdfPath;
    // 自管备份兜底路径（currentEdfPath=null 时使用）
    public volatile String fallbackAikaPath;
    /**
     * Bound to the main looper, so status updates, stop callbacks and retry tasks run on the main
     * thread whatever thread posts them.
     */
    public final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * 删除 SDK 录制留下的中间文件（.data / .header / .event）。
     */
    public static void deleteIntermediateFiles(String edfPath) {
        try {
            // The suffixes are appended to the full path, so /dir/A.edf targets /dir/A.edf.data,
            // /dir/A.edf.header and /dir/A.edf.event. The result of delete is not checked.
            for (String suffix : new String[]{".data", ".header", ".event"}) {
                java.io.File f = new java.io.File(edfPath + suffix);
                if (f.exists()) {
                    f.delete();
                    f.getName();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "cleanupIntermediateFiles error", e);
        }
    }

   /**
     * 后缀兼容：.edf.aika / .edf.data / .edf — 截去对应长度后接新后缀；其他情况直接追加新后缀。
     */
    public static String replaceEdfSuffix(String edfPath, String newSuffix) {
        if (edfPath == null) return null;
        // The two nine-character suffixes and .edf strip to the same stem. For example, A.edf.aika
        // with ".info" gives A.info, while A.bin with ".info" gives A.bin.info.
        if (edfPath.endsWith(".edf.aika")) return edfPath.substring(0, edfPath.length() - 9) + newSuffix;
        if (edfPath.endsWith(".edf.data")) return edfPath.substring(0, edfPath.length() - 9) + newSuffix;
        if (edfPath.endsWith(".edf"))      return edfPath.substring(0, edfPath.length() - 4) + newSuffix;
        return edfPath + newSuffix;
    }

    /**
     * 复制文件；失败仅记日志，不影响主流程。
     */
    public static void copyFile(java.io.File dst, String src, String label) {
        // The source stream is opened first, so a missing source throws before dst is created or
        // truncated.
        try (java.io.FileInputStream fis = new java.io.FileInputStream(src);
             java.io.OutputStream fos = new java.io.FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = fis.read(buf)) != -1) { fos.write(buf, 0, n); }
            dst.getAbsolutePath();
        } catch (Exception e) {
            Log.w(TAG, label + " 失败（不影响主流程）: " + e.getMessage());
        }
    }

    /** 文件可读且至少有 1 字节 */
    public static boolean hasContent(String path) {
        // Reads a single byte instead of the whole file. A missing path or a directory lands in
        // the catch and yields false, the same as an empty file.
        try (java.io.FileInputStream fis = new java.io.FileInputStream(path)) {
            return fis.read() != -1;
        } catch (Exception e) { return false; }
    }

    /** 读 EDF header 字节 236-243 的 num_records：-1=IO 异常，0=未填或无法解析，否则为解析值 */
    public static int readRecordCount(java.io.File f) {
        // A file shorter than 244 bytes makes readFully throw, which gives -1. Stored bytes "
        // 120" trim to 120.
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "r")) {
            byte[] tmp = new byte[8];
            raf.seek(236);
            raf.readFully(tmp);
            String raw = new String(tmp, java.nio.charset.StandardCharsets.US_ASCII).trim();
            if (raw.isEmpty()) return 0;
            try { return Integer.parseInt(raw); } catch (NumberFormatException e) { return 0; }
        } catch (Exception e) { return -1; }
    }

    /** 读 EDF header（最多 256 字节），失败或空返回 null */
    public static byte[] readHeaderBytes(String path) {
        try (java.io.FileInputStream fis = new java.io.FileInputStream(path)) {
            byte[] buf = new byte[256];
            int total = 0, r;
            // A single read may return fewer bytes than asked, so the loop keeps reading until 256
            // bytes arrive or EOF is hit.
            while (total < buf.length && (r = fis.read(buf, total, buf.length - total)) >= 0) {
                total += r;
            }
            if (total == 0) return null;
            // Short files come back trimmed, so callers can treat length >= 256 as the test for a
            // complete header.
            if (total < buf.length) { byte[] trimmed = new byte[total]; System.arraycopy(buf, 0, trimmed, 0, total); return trimmed; }
            return buf;
        } catch (Exception e) { return null; }
    }

    /** 写入 EDF header 字节 236-243 的 num_records（右对齐，空格填充至 8 字节） */
    public static boolean writeRecordCount(java.io.File f, int count) {
        // Mode "rw" creates the file if it is absent, and only the 8 bytes at offset 236 are
        // overwritten.
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "rw")) {
            // "%8d" pads on the left with spaces, so 120 becomes "     120".
            String num = String.format("%8d", count);
            // Only counts above 99,999,999 or below -9,999,999 are wider than 8 characters; they
            // are cut to their first 8 characters.
            if (num.length() > 8) num = num.substring(0, 8);
            raf.seek(236);
            raf.write(num.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            return true;
        } catch (Exception e) { Log.e(TAG, "repairEdfNumRecords 失败: " + e.getMessage()); return false; }
    }

    /** 删除本地会话伴随文件 */
    public final void deleteLocalSidecars(String baseName) {
        try {
            // Looks only in the external Documents directory, whatever directory the EDF itself is
            // in. It returns quietly when that storage is unavailable.
            java.io.File extDir = service.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS);
            if (extDir == null) return;
            // The EDF itself is not in this list; finalizeSession deletes it separately before
            // calling here.
            for (String suffix : new String[] {".stage", ".snore", ".trace", ".clas",
                    ".edf.header", ".edf.aika", ".edf.data", ".info"}) {
                java.io.File f = new java.io.File(extDir, baseName + suffix);
                if (f.exists()) f.delete();
            }
        } catch (Exception ignored) {}
    }


    /**
     * 把 EDF 及其 .stage / .trace / .snore / .info 伴随文件备份到 Downloads/Aika。
     * Android 10+ 经 MediaStore 写入，更低版本直接写公共目录。
     */
    public final void copyEdfToPublicDownloads(String edfPath) {
        try {
            java.io.File edfFile = new java.io.File(edfPath);
            String displayName = edfFile.getName();
            // From Android 10, scoped storage routes writes to public Downloads through
            // MediaStore; older versions write the file directly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                copyToDownloads(edfPath, displayName, "EDF");
                // On this branch each sidecar path comes from its own lookup helper. The file is
                // copied only when that helper returns a path and the file has at least one byte.
                String stagePath = recording.EdfRecorder.findStagePath(edfPath);
                if (stagePath != null && hasContent(stagePath)) {
                    copyToDownloads(stagePath, new java.io.File(stagePath).getName(), ".stage");
                }
                String clasPath = trace.ClasTraceLogger.findTracePath(edfPath);
                if (clasPath != null && hasContent(clasPath)) {
                        copyToDownloads(clasPath, new java.io.File(clasPath).getName(), ".trace");
                }
                String snorePath = ProductDrawerController.toSnorePath(edfPath);
                if (snorePath != null && hasContent(snorePath)) {
                        copyToDownloads(snorePath, new java.io.File(snorePath).getName(), ".snore");
                }
                String infoPath = replaceEdfSuffix(edfPath, ".info");
                if (infoPath != null && hasContent(infoPath)) {
                    copyToDownloads(infoPath, new java.io.File(infoPath).getName(), ".info");
                }
            } else {
                // mkdirs failure is not checked here; copyFile then fails and only logs.
                java.io.File pubDir = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "Aika");
                pubDir.mkdirs();
                copyFile(new java.io.File(pubDir, displayName), edfPath, "EDF 公开备份(legacy)");
                // The legacy branch derives sidecar names by suffix replacement, so X.edf maps to
                // X.stage, X.trace, X.snore and X.info.
                for (String suffix : new String[]{".stage", ".trace", ".snore", ".info"}) {
                    String sidePath = replaceEdfSuffix(edfPath, suffix);
                    if (sidePath != null && hasContent(sidePath)) {
                        String sideName = new java.io.File(sidePath).getName();
                        copyFile(new java.io.File(pubDir, sideName), sidePath, suffix + " 公开备份(legacy)");
                    }
                }
            }
        } catch (Exception e) { Log.e(TAG, "copyEdfToPublicDownloads error", e); }
    }

    /**
     * 经 MediaStore 把文件复制到 Downloads/Aika/；失败仅记日志，不影响主流程。
     */
    public final void copyToDownloads(String srcPath, String displayName, String logTag) {
        try {
            android.content.Context ctx = service;
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, displayName);
            cv.put(android.provider.MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
            cv.put(android.provider.MediaStore.Downloads.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS + "/Aika");
            // insert returns null when MediaStore rejects the row; the copy is then skipped with a
            // warning.
            android.net.Uri uri = ctx.getContentResolver().insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) {
                Log.w(TAG, "MediaStore insert 失败: " + logTag);
                return;
            }
            try (java.io.OutputStream os = ctx.getContentResolver().openOutputStream(uri);
                 java.io.FileInputStream fis = new java.io.FileInputStream(srcPath)) {
                if (os == null) {
                    return;
                }
                // Copies in 64 KiB chunks; both streams close through try-with-resources.
                byte[] buf = new byte[65536]; int n;
                while ((n = fis.read(buf)) != -1) os.write(buf, 0, n);
            }
        } catch (Exception e) {
            Log.w(TAG, logTag + " 公开备份失败（不影响主流程）: " + e.getMessage());
        }
    }

    /**
     * 结束录制会话：停止 SDK 录制，选出可用的 EDF，导出 .clas，按起床日期重命名并做公开备份。
     * reason 为 "auto-segment" 时只做本地保存，且不标记会话结束。
     */
    public final void finalizeSession(String reason, String renameOldPath, boolean handleUpload) {
        // _edfFinalizing rejects a call made while another finalize is running. _edfFinished
        // rejects any call after a finish that was not an auto-segment.
        if (_edfFinalizing) {
            Log.w(TAG, "finalizeSession: 已在执行中，忽略重复调用 reason=" + reason);
            return;
        }
        if (_edfFinished) {
            Log.w(TAG, "finalizeSession: 会话已结束，忽略重复调用 reason=" + reason);
            return;
        }

        // Auto-segment leaves _edfFinished false, so the session can be finalized again for the
        // next segment.
        boolean isAutoSegment = "auto-segment".equals(reason);
        if (!isAutoSegment) _edfFinished = true;
        _edfFinalizing = true;
        // Drops every post made under the LOCK token, including restart retries from
        // scheduleRestart, so none of them runs after this point.
        mainHandler.removeCallbacksAndMessages(LOCK);

        // Local snapshot of the volatile field, because resetSessionState clears currentEdfPath
        // later in this method.
        String resolvedExport = currentEdfPath;
        // 未记录开始时间时按 -1ms 计，结果为 0 分钟
        long elapsed = -1L;
        if (_edfSessionStartMs > 0) {
            elapsed = System.currentTimeMillis() - _edfSessionStartMs;
        }
        // A start 95 min 20 s ago gives elapsed 5,720,000 ms, which is 95.33 minutes and rounds to
        // 95.
        long minutes = Math.round(elapsed / 60000.0);

        try {
            int clasMinutes = (int) minutes;
            // Stop errors are ignored. The 1.5 s pause sits between stopping the SDK and reading
            // any header, and it blocks the calling thread.
            try { AppSDK.getInstance().stopRecord(); } catch (Exception ignored2) {}
            try { Thread.sleep(1500); } catch (InterruptedException ignored2) {}

            // 自管备份路径: 显式传入 > currentEdfPath + ".aika" > fallbackAikaPath
            String aikaPath;
            if (renameOldPath != null) {
                aikaPath = renameOldPath;
            } else if (resolvedExport != null) {
                aikaPath = resolvedExport + ".aika";
            } else {
                aikaPath = fallbackAikaPath;
            }
            if (aikaPath == null) aikaPath = fallbackAikaPath;


            // SDK 文件与自管备份的 header 都完整时取记录数较多的一方，否则取 header 完整的一方
            byte[] headerA = (resolvedExport != null) ? readHeaderBytes(resolvedExport) : null;
            // A header counts as complete only when a full 256 bytes were read.
            boolean aValid = headerA != null && headerA.length >= 256;
            byte[] headerB = (aikaPath != null) ? readHeaderBytes(aikaPath) : null;
            boolean bValid = headerB != null && headerB.length >= 256;
            boolean useFallback = false;
            String edfPath;
            if (aValid && bValid) {
                int recA = readRecordCount(new java.io.File(resolvedExport));
                int recB = readRecordCount(new java.io.File(aikaPath));
                // num_records 未填时按文件长度估算
                if (recB <= 0) recB = (int) ((new java.io.File(aikaPath).length() - 512) / 500);
                // Ties keep the SDK file. With recA = 0 and an estimated recB = 100, the backup
                // wins.
                if (recA < recB) {
                    Log.w(TAG, "finalizeSession: aika 记录数(" + recB + ") > SDK(" + recA + ")，采用自管备份");
                    edfPath = aikaPath; useFallback = true;
                } else edfPath = resolvedExport;
            } else if (!aValid && bValid) {
                Log.w(TAG, "finalizeSession: SDK 文件不可读，回退到自管备份: " + aikaPath);
                edfPath = aikaPath; useFallback = true;
            } else if (aValid) {
                edfPath = resolvedExport;
            } else {
                edfPath = null;
            }

            // With neither file usable, the backup is deleted. For a finish that is not an
            // auto-segment, the parked stop callback receives null.
            if (edfPath == null) {
                Log.w(TAG, "finalizeSession: SDK 和自管 EDF 均不可用 path=" + resolvedExport + " aika=" + aikaPath);
                if (aikaPath != null) new java.io.File(aikaPath).delete();
                resetSessionState(null, isAutoSegment);
                return;
            }
            java.io.File edfFile = new java.io.File(edfPath);
            String baseName = edfFile.getName();
            // Strips the same suffixes as replaceEdfSuffix, so X.edf.aika and X.edf both give X;
            // the result is the key for sidecar names.
            if (baseName.endsWith(".edf.data")) {
                baseName = baseName.substring(0, baseName.length() - 9);
            } else if (baseName.endsWith(".edf.aika")) {
                baseName = baseName.substring(0, baseName.length() - 9);
            } else if (baseName.endsWith(".edf")) {
                baseName = baseName.substring(0, baseName.length() - 4);
            } else {
                // Any other name loses its last extension; dot > 0 keeps a name that starts with a
                // dot whole.
                int dot = baseName.lastIndexOf('.');
                if (dot > 0) baseName = baseName.substring(0, dot);
            }

            // 后台导出 .clas，最多等待 10s
            {
                // Blocks for up to 10 s on the shared database executor. A failure or timeout is
                // only logged, and the method still goes on to delete or rename files.
                java.util.concurrent.Future<?> clasFuture = AikaDatabase.executor.submit(new BackgroundTask(this, baseName, edfPath, 0));
                try {
                    // On timeout the task is cancelled with an interrupt before the code below
                    // deletes or renames files.
                    clasFuture.get(10, TimeUnit.SECONDS);
                } catch (java.util.concurrent.TimeoutException te) {
                    clasFuture.cancel(true);
                    Log.w(TAG, "CLAS exportSync 等待超时(10s)，跳过 .clas 导出");
                } catch (Exception ie) {
                    Log.w(TAG, "CLAS exportSync 失败: " + ie.getMessage());
                }
            }

            // 短录(<19min): 删除 EDF 与伴随文件后复位
            if (clasMinutes < 19) {
                // 18 min 29 s rounds to 18 and is deleted, while 18 min 30 s rounds to 19 and is
                // kept. A session with no recorded start counts as 0 minutes and is always
                // deleted.
                edfFile.delete();
                // When the backup was chosen, edfFile is the backup and was just deleted, so only
                // the SDK-file case removes aikaPath separately.
                if (!useFallback && aikaPath != null) new java.io.File(aikaPath).delete();
                deleteLocalSidecars(baseName);
                resetSessionState(null, isAutoSegment);
                return;
            }

            String finalPath = edfPath;
            // A null result, for a name that does not match or a failed rename, keeps the original
            // path as the final one.
            String renamed = renameWithWakeDate(edfFile, clasMinutes);
            if (renamed != null) {
                finalPath = renamed;
                edfFile = new java.io.File(finalPath);
            }

            // Cleans intermediates under both the old and the new name, because the rename step
            // moves only its listed sidecars.
            deleteIntermediateFiles(edfPath);
            deleteIntermediateFiles(finalPath);
            // Runs after the rename, so Downloads receives the wake-date names.
            copyEdfToPublicDownloads(finalPath);

            // Upload is submitted only on an explicit request and never for an auto-segment; all
            // three branches report the rounded minutes.
            if (handleUpload && !isAutoSegment) {
                EdfUploader.submitUpload(service, finalPath, clasMinutes);
                publishStatus("✅ EDF saved (" + clasMinutes + " min)");
            } else if (isAutoSegment) {
                publishStatus("✅ EDF saved locally (" + clasMinutes + " min)");
            } else {
                publishStatus("✅ EDF saved (" + clasMinutes + " min)");
            }

            // When the backup was chosen, aikaPath is the file that was saved or renamed, so it is
            // kept.
            if (!useFallback && aikaPath != null) new java.io.File(aikaPath).delete();
            // The final path becomes the result handed to the parked stop callback.
            resetSessionState(finalPath, isAutoSegment);
        } catch (Throwable finalizeErr) {
            // 任何异常都要复位状态，避免会话卡在 finalizing
            Log.e(TAG, "finalizeSession 未处理异常 [" + reason + "]", finalizeErr);
            // Nested try keeps a failure inside the reset from escaping this method.
            try { resetSessionState(null, isAutoSegment); } catch (Throwable ignored) {}
        }
    }

    /**
     * 复位会话状态；非 auto-segment 时同时清开始时间并投递 pending STOP 回调。
     */
    public final void resetSessionState(String statusForCallback, boolean isAutoSegment) {
        // Only a finish that is not an auto-segment clears _edfSessionStartMs. After an
        // auto-segment this method leaves the start time unchanged, so the next finalize measures
        // from it.
        if (!isAutoSegment) {
            currentEdfPath = null;
            _edfSessionStartMs = 0;
        } else {
            currentEdfPath = null;
        }
        _edfFinalizing = false;
        // After an auto-segment the parked callback stays parked for a later finish.
        if (!isAutoSegment) deliverPendingResult(statusForCallback);
    }

    /**
     * 在主线程投递 pending STOP 回调。
     */
    public final void deliverPendingResult(String result) {
        // Copy then clear, so each callback is posted at most once. It is posted instead of
        // called, so it runs on the main thread.
        StringResultCallback cb = pendingStopCallback;
        pendingStopCallback = null;
        if (cb != null) mainHandler.post(new app.handlers.SwitchRunnable(12, cb, result));
    }

    /**
     * 按起床日期（入睡时间 + clasMinutes）重命名 EDF 及其伴随文件。
     *
     * @param orig 形如 Aika_YYYYMMDD_HHMMSS... 的 EDF 文件
     * @param clasMinutes 会话分钟数，用于计算起床日期
     * @return 重命名后的 EDF 绝对路径；文件名格式不符、日期解析失败或重命名失败时返回 null
     */
    public final String renameWithWakeDate(java.io.File orig, int clasMinutes) {
        String name = orig.getName();
        // 解析入睡时间: Aika_YYYYMMDD_HHMMSS
        java.util.regex.Matcher m = Pattern.compile("(Aika_)(\\d{8})(_\\d{6})(.*)").matcher(name);
        if (!m.matches()) return null;
        String bedDate = m.group(2);   // YYYYMMDD
        String bedTime = m.group(3);   // _HHMMSS
        String wakeDate;
        try {
            // The default time zone is used both to parse and to format, so the wall-clock digits
            // in the name round-trip.
            java.util.TimeZone tz = java.util.TimeZone.getDefault();
            java.util.Calendar cal = java.util.Calendar.getInstance(tz);
            java.util.Locale locale = java.util.Locale.US;
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMddHHmmss", locale);
            sdf.setTimeZone(tz);
            java.util.Date bed = sdf.parse(bedDate + bedTime.substring(1)); // skip leading underscore
            if (bed == null) return null;
            cal.setTime(bed);
            // A bed time of 23:30 plus 480 minutes lands at 07:30 the next day, so the date part
            // moves forward by one while the _HHMMSS part still reads _233000.
            cal.add(java.util.Calendar.MINUTE, clasMinutes);
            java.text.SimpleDateFormat wakeFmt = new java.text.SimpleDateFormat("yyyy-MM-dd", locale);
            wakeFmt.setTimeZone(tz);
            wakeDate = wakeFmt.format(cal.getTime());
            String.format("P73 wake_date: bed=%s +%dmin → %s (tz=%s)", sdf.format(bed), clasMinutes, wakeDate, tz.getID());
        } catch (Exception e) { Log.w(TAG, "wake_date 计算失败: " + e.getMessage()); return null; }

        // 旧 base 名: 去掉 .edf.data / .edf.aika / .edf / .edf.header 后缀，用于定位伴随文件
        String oldBase = name;
        // oldBase keeps the original timestamp, because the sidecars still carry the name from
        // before the rename.
        if (oldBase.endsWith(".edf.data")) oldBase = oldBase.substring(0, oldBase.length() - 9);
        else if (oldBase.endsWith(".edf.aika")) oldBase = oldBase.substring(0, oldBase.length() - 9);
        else if (oldBase.endsWith(".edf")) oldBase = oldBase.substring(0, oldBase.length() - 4);
        else if (oldBase.endsWith(".edf.header")) oldBase = oldBase.substring(0, oldBase.length() - 11);
        // 时间戳之后的剩余段，去掉 EDF 后缀以免新名出现双扩展名
        String remainder = m.group(4);
        // "_SN.edf.aika" becomes "_SN", which avoids names such as X.edf.edf.
        remainder = remainder.replaceFirst("(\\.edf(\\.aika|\\.data)?|\\.edf\\.header)$", "");
        // A name with nothing after the time, such as Aika_YYYYMMDD_HHMMSS.edf, gets "_UNKNOWN"
        // instead.
        if (remainder.isEmpty()) remainder = "_UNKNOWN";
        // Only the date digits change; the bed time and the device suffix are kept.
        String newBase = "Aika_" + wakeDate.replace("-", "") + bedTime + remainder;
        String newEdfName = newBase + ".edf";
        java.io.File newEdf = new java.io.File(orig.getParent(), newEdfName);
        // A failed EDF rename returns before any sidecar is touched, so the files keep consistent
        // names.
        if (!orig.renameTo(newEdf)) {
            Log.w(TAG, "EDF rename 失败: " + name + " → " + newEdfName);
            return null;
        }

        // 伴随文件同步改名
        java.io.File parent = orig.getParentFile();
        // A failed sidecar rename is only logged; the method still returns the new EDF path.
        for (String ext : new String[]{".stage", ".snore", ".trace", ".clas", ".edf.header", ".info"}) {
            java.io.File oldSide = new java.io.File(parent, oldBase + ext);
            if (!oldSide.exists()) continue;
            java.io.File newSide = new java.io.File(parent, newBase + ext);
            if (oldSide.renameTo(newSide)) {
                oldSide.getName(); newSide.getName();
            } else {
                Log.w(TAG, "P57 伴随文件 rename 失败: " + oldSide.getName());
            }
        }

        // Queued on the executor with both base names, so it may run after this method returns.
        AikaDatabase.executor.execute(new app.handlers.SleepTask(this, oldBase, newBase, 11));

        return newEdf.getAbsolutePath();
    }

    // auto-segment 重启重试：按 RETRY_DELAYS_MS 阶梯退避，最多 6 次
    public final void scheduleRestart(int attempt) {
        // Attempts 0 to 5 index the delay table, so attempt 3 waits 30 s; attempt 6 or higher
        // gives up.
        if (attempt >= RETRY_DELAYS_MS.length) {
            Log.e(TAG, "auto-segment 重启 6 次全部失败，放弃。BLE 状态可能异常，建议提示用户重启 APP。");
            return;
        }
        int delayMs = RETRY_DELAYS_MS[attempt];
        // Posted with the LOCK token so finalizeSession can cancel it. The delay is added to
        // uptimeMillis because postAtTime uses that clock.
        mainHandler.postAtTime(new RecordingRetryTask(this, attempt, 1), LOCK,
                android.os.SystemClock.uptimeMillis() + delayMs);
    }

    /**
     * 设备标识后缀：优先取设备 SN（仅保留字母数字），否则取目标 MAC 的后 6 位十六进制，都取不到返回空串。
     */
    public final String getDeviceIdSuffix() {
        String field = "";
        try {
            DeviceInfo info = AppSDK.getInstance().getDeviceInfo();
            if (info != null) {
                String sn = info.getSn();
                // Non-alphanumeric characters are removed, so "AB-12:34" becomes "AB1234".
                if (sn != null && !sn.isEmpty())
                    return sn.replaceAll("[^A-Za-z0-9]", "");
            }
        } catch (Exception ignored) {}
        try {
            String macor = BleReconnectManager.getInstance(service).targetMac;
            if (macor != null && macor.length() >= 8) {
                String hex = macor.replace(":", "").toUpperCase(java.util.Locale.US);
                // Keeps the last 6 characters, so 12 hex digits shrink to their final 6. If fewer
                // than 6 remain after removing the colons, nothing matches and the whole string is
                // returned.
                return hex.replaceAll(".*(.{6})$", "$1");
            }
        } catch (Exception ignored) {}
        return field;
    }

    // 在主线程发布状态文本
    public final void publishStatus(String msg) {
        // Posted to the main thread; the caller does not wait for it.
        mainHandler.post(new app.handlers.SwitchRunnable(11, this, msg));
    }

    /**
     * 启动 SDK 录制：先清理旧文件，再以 Aika_yyyyMMdd_HHmmss[_设备标识].edf 为路径开始录制。
     */
    public final void startSdkRecording(boolean isAutoSegment) {
        android.content.Context ctxLocal = service;
        try {
            // 清理超过 7 天的旧录制文件
            java.io.File extDir = ctxLocal.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS);
            if (extDir != null && extDir.exists()) {
                // 7 × 24 × 3600 × 1000 = 604,800,000 ms. The 7L keeps the product in long
                // arithmetic.
                long cutoff = System.currentTimeMillis() - 7L * 24 * 3600 * 1000;
                // Only files accepted by the filter are candidates, and only those modified before
                // the cutoff are deleted.
                java.io.File[] old = extDir.listFiles(new app.handlers.ReportFileFilter(3));
                if (old != null) {
                    for (java.io.File src : old) {
                        if (src.lastModified() < cutoff) { src.delete(); src.getName(); }
                    }
                }
            }
        } catch (Exception e) { Log.w(TAG, "cleanupOldLocalFiles error", e); }

        try {
            java.io.File dir = ctxLocal.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS);
            // Falls back to internal storage when external storage is unavailable; the age cleanup
            // above covers only the external directory.
            if (dir == null) dir = ctxLocal.getFilesDir();
            dir.mkdirs();
            String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String deviceId = getDeviceIdSuffix();
            // Gives names such as Aika_yyyyMMdd_HHmmss_SN.edf, the shape renameWithWakeDate
            // expects. This method itself does not assign currentEdfPath or _edfSessionStartMs.
            final String edfBaseName = deviceId.isEmpty() ? "Aika_" + ts : "Aika_" + ts + "_" + deviceId;
            final String edfAbsPath = new File(dir, edfBaseName + ".edf").getAbsolutePath();

            UserInfoBean userBean = new UserInfoBean();
            // The stored profile is used when present, otherwise the literal defaults shown.
            userBean.setName(ctxLocal.getSharedPreferences("aika_prefs", Context.MODE_PRIVATE)
                    .getString("user_name", "AikaUser"));
            userBean.setSex(ctxLocal.getSharedPreferences("aika_prefs", Context.MODE_PRIVATE)
                    .getInt("user_sex", 1));
            userBean.setBirthday(ctxLocal.getSharedPreferences("aika_prefs", Context.MODE_PRIVATE)
                    .getString("user_birthday", "2000-01-01"));

            // 录制方案: SCHEME_ALL + 9999
            SchemeInfoBean schemeInfo = new SchemeInfoBean();
            schemeInfo.setSleepScheme(SleepSchemeType.SCHEME_ALL.getValue());
            schemeInfo.setSleepCnt(9999);

            // The handler receives this exporter and the auto-segment flag. An exception here is
            // only reported through the status text.
            AppSDK.getInstance().startRecord(edfAbsPath, userBean, schemeInfo,
                    new app.billing.RecordEventHandler(this, isAutoSegment));
        } catch (Exception e) {
            Log.e(TAG, "startSdkRecording error", e);
            publishStatus("❌ startSdkRecording exception: " + e.getMessage());
        }
    }

    /**
     * 登记 STOP 回调，待 finalizeSession 结束后投递；当前已无录制路径时立即回调 null。
     */
    public final void stopRecordingAndNotify(StringResultCallback callback) {
        // Acts only while no finalize is running and the session has not finished. Otherwise the
        // callback is never invoked.
        if (!_edfFinalizing && !_edfFinished) {
            if (currentEdfPath == null) {
                Log.w(TAG, "stopRecordingAndNotify: currentEdfPath=null（可能已被 autoStop 完成）");
                publishStatus("ℹ 录制已完成（自动分段保存）");
                // Called synchronously on the caller's thread, unlike the deferred path, which
                // posts to the main thread.
                callback.onResult(null);
                return;
            }
            // Only parks the callback; it is delivered when a finalize that is not an auto-segment
            // resets the session state.
            pendingStopCallback = callback;
            return;
        }
        Log.w(TAG, "stopRecordingAndNotify: 已在 finalize 中或已完成，忽略重复调用");
    }

}

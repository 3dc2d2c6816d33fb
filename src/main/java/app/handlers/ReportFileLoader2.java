/*
 * Finds the recording the report screen should load, or shows one of two messages, depending on
 * kind. Kind 0 scans four app directories. On Android 10 and later it also scans Downloads/Aika/
 * through MediaStore. It keeps only files of at least 512000 bytes that changed within the last
 * week. Shared-storage hits are copied into the cache directory together with their .stage, .trace
 * and .snore sidecars. Among all candidates, the newest file with an existing companion beats
 * every file without one. The result, possibly null, is posted to the activity's handler inside
 * ReportLoadTask2 with kind 2.
 */
package app.handlers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import app.compat.ViewStringUtils;
import recording.EdfRecorder;
import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.report.SleepReportActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class ReportFileLoader2 implements Runnable {

    public final int kind;
    public final SleepReportActivity activity;

    public ReportFileLoader2(SleepReportActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                SleepReportActivity activity = this.activity;

                // The directories are scanned in this order. getExternalFilesDir can return null
                // when external storage is unavailable, and such entries are skipped below.
                File[] scanDirs = {
                        activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                        activity.getExternalFilesDir(null),
                        activity.getFilesDir(), activity.getCacheDir()
                };
                // 604800000 ms is 7 × 24 × 3600 × 1000, so only files changed in the last seven
                // days count.
                long oneWeekAgo = System.currentTimeMillis() - 604800000L;
                // bestEf tracks the newest candidate whose companion file exists, and bestF tracks
                // the newest one without. bestEf is preferred at the end whenever it is set.
                File bestEf = null, bestF = null;

                for (File ed : scanDirs) {
                    if (ed != null && ed.exists()) {
                        // ReportFileFilter kind 0 decides which names qualify. Size and age are
                        // checked in the loop below.
                        File[] fs = ed.listFiles(
                                new ReportFileFilter(0));
                        if (fs != null) {
                            ed.getAbsolutePath();
                            for (File f : fs) {
                                // 512000 bytes is 500 × 1024. Smaller files are skipped, as are
                                // files older than a week, such as a 400 KB file from yesterday.
                                if (f.lastModified() >= oneWeekAgo && f.length() >= 512000L) {
                                    String sp = EdfRecorder.companionPath(f.getAbsolutePath());
                                    File sf = sp != null ? new File(sp) : null;
                                    // A null companion path is treated the same as a missing
                                    // companion file.
                                    boolean ee = sf != null && sf.exists();
                                    f.getName();
                                    f.length();
                                    if (sf != null) sf.getAbsolutePath();
                                    if (ee) {
                                        // Strict greater-than keeps the first file seen on a tie,
                                        // so earlier directories win when timestamps are equal.
                                        if (bestEf == null || f.lastModified() > bestEf.lastModified())
                                            bestEf = f;
                                    } else {
                                        if (bestF == null || f.lastModified() > bestF.lastModified())
                                            bestF = f;
                                    }
                                }
                            }
                        } else {
                            ed.getAbsolutePath();
                        }
                    } else if (ed != null) {
                        ed.getAbsolutePath();
                    }
                }

                // Phase 2: 共享存储
                if (Build.VERSION.SDK_INT >= 29) {
                    List<File> mf = new ArrayList<>();
                    ContentResolver cr = activity.getContentResolver();
                    // Column order matters: indices 0 to 3 below read id, display name,
                    // modification time and size.
                    String[] proj = {"_id", "_display_name", "date_modified", "_size"};
                    String sel = "relative_path = ?";
                    // The selection compares relative_path for equality, so only entries directly
                    // in Downloads/Aika/ match and subfolders do not.
                    String[] selA = {Environment.DIRECTORY_DOWNLOADS + "/Aika/"};
                    File[] sa = null;
                    try {
                        Cursor cur = cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, proj, sel, selA, null);
                        if (cur != null) {
                            try {
                                while (cur.moveToNext()) {
                                    String dn = cur.getString(1);
                                    if (dn != null && (dn.endsWith(".edf") || dn.endsWith(".edf.data"))) {
                                        // MediaStore stores date_modified in seconds, so it is
                                        // scaled to milliseconds before the one-week check.
                                        long ml = cur.getLong(2) * 1000L;
                                        long sz = cur.getLong(3);
                                        if (ml < oneWeekAgo || sz < 512000L) continue;
                                        long id = cur.getLong(0);
                                        Uri med = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                                        // The copy keeps the display name inside the cache
                                        // directory, so an entry copied by an earlier scan is
                                        // reused without being read again.
                                        File ce = new File(activity.getCacheDir(), dn);
                                        if (!ce.exists()) {
                                            try {
                                                InputStream is = cr.openInputStream(med);
                                                try {
                                                    // If copying fails, the catch below deletes this
                                                    // file, so a truncated copy never passes the exists
                                                    // check on a later scan.
                                                    FileOutputStream fos = new FileOutputStream(ce);
                                                    try {
                                                        // 打不开流时跳过该条目
                                                        if (is == null) throw new IOException("null stream");
                                                        // Data is copied in 64 KB chunks until read returns
                                                        // -1.
                                                        byte[] b = new byte[65536];
                                                        int r;
                                                        while ((r = is.read(b)) != -1)
                                                            fos.write(b, 0, r);
                                                    } finally {
                                                        fos.close();
                                                    }
                                                } finally {
                                                    if (is != null) is.close();
                                                }
                                            } catch (Exception ex) {
                                                // 复制失败则跳过该条目
                                                ce.delete();
                                                continue;
                                            }
                                        }
                                        // 预拉同名伴随文件（.stage / .trace / .snore）
                                        String bn = SleepReportActivity.baseName(dn);
                                        // Each sidecar is looked up by base name plus suffix
                                        // across all of Downloads, not only Aika/, and only the
                                        // first matching row is used.
                                        String[] cs = {".stage", ".trace", ".snore"};
                                        for (String s : cs) {
                                            String cn = bn + s;
                                            File sc = new File(activity.getCacheDir(), cn);
                                            // A sidecar already in the cache is kept as is. A
                                            // failed fetch is ignored, so the recording itself
                                            // still becomes a candidate.
                                            if (!sc.exists()) {
                                                try {
                                                    Cursor sq = cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                                            new String[]{"_id"}, "_display_name = ?", new String[]{cn}, null);
                                                    if (sq != null) {
                                                        try {
                                                            if (sq.moveToFirst()) {
                                                                long sid = sq.getLong(0);
                                                                Uri su = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, sid);
                                                                try (InputStream sis = cr.openInputStream(su);
                                                                     FileOutputStream sfos = new FileOutputStream(sc)) {
                                                                    if (sis != null) {
                                                                        byte[] b = new byte[65536];
                                                                        int r;
                                                                        while ((r = sis.read(b)) != -1)
                                                                            sfos.write(b, 0, r);
                                                                    } else {
                                                                        throw new IOException("null stream");
                                                                    }
                                                                }
                                                            }
                                                        } finally {
                                                            sq.close();
                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                    // 伴随文件拉取失败时忽略
                                                    sc.delete();
                                                }
                                            }
                                        }
                                        // The recording is added even if no sidecar could be
                                        // fetched. What gets ranked is the cached copy, not the
                                        // MediaStore row.
                                        mf.add(ce);
                                    }
                                }
                            } finally {
                                cur.close();
                            }
                        }
                    } catch (Exception e) {
                        // A failure here is only logged. Copies added to mf before the failure are
                        // still ranked below.
                        ViewStringUtils.logExceptionMessage(e, new StringBuilder("MediaStore scan error: "), "SleepReport");
                    }
                    if (!mf.isEmpty()) {
                        sa = mf.toArray(new File[0]);
                    }
                    if (sa != null) {
                        // Ranking follows the same rule as the local scan, but it uses the cache
                        // copy's own lastModified. For a fresh copy, that is the time of copying
                        // rather than the MediaStore value.
                        for (File f : sa) {
                            if (f != null) {
                                String pth = EdfRecorder.companionPath(f.getAbsolutePath());
                                File sefs = pth != null ? new File(pth) : null;
                                if (sefs != null && sefs.exists()) {
                                    if (bestEf == null || f.lastModified() > bestEf.lastModified())
                                        bestEf = f;
                                } else {
                                    if (bestF == null || f.lastModified() > bestF.lastModified())
                                        bestF = f;
                                }
                            }
                        }
                    }
                }

                // Example: a file with a companion that is an hour older than a file without one
                // still wins. target is null only when no file passed the filters.
                File target = bestEf != null ? bestEf : bestF;
                if (bestEf != null) bestEf.getName();
                if (bestF != null) bestF.getName();
                if (target != null) target.getName();

                // A null target is posted as well; this runnable shows no message of its own for
                // that case.
                activity.handler.post(new ReportLoadTask2(activity, target, 2));
                break;
            }
            case 1: {
                SleepReportActivity activity = this.activity;
                activity.showMessage(activity.getString(R.string.report_no_files));
                break;
            }
            // Every kind other than 0 and 1 shows the report title string as its message.
            default: {
                SleepReportActivity activity = this.activity;
                activity.showMessage(activity.getString(R.string.report_title));
                break;
            }
        }
    }
}

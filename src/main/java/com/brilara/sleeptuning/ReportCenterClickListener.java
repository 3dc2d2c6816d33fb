package com.brilara.sleeptuning;

import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * Report centre buttons: 0 back, 1 date filter (a date picker; ReportDateSetListener applies it),
 * 2 export the listed recordings to Downloads/Aika, 3 (list header) fetch the cloud records again.
 */
public final class ReportCenterClickListener implements View.OnClickListener {
    public final ReportCenterActivity activity;
    public final int kind;

    public ReportCenterClickListener(ReportCenterActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                activity.finish();
                return;
            case 1: {
                Calendar c = Calendar.getInstance();
                DatePickerDialog dialog = new DatePickerDialog(activity, new ReportDateSetListener(activity),
                        c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                dialog.show();
                return;
            }
            case 2: {
                int copied = 0;
                for (Object o : activity.adapter.entries) {
                    File f = ((DatedFile) o).file;
                    if (f != null && f.exists() && f.length() >= 1024 && exportToDownloads(f)) copied++;
                }
                Toast.makeText(activity, activity.getString(R.string.report_export_done, copied), Toast.LENGTH_SHORT).show();
                return;
            }
            default:
                new Thread(new ScanRunnable(activity, 1)).start();
                return;
        }
    }

    /** Copies one recording to Downloads/Aika (MediaStore from API 29, the public folder before). */
    private boolean exportToDownloads(File f) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver cr = activity.getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, f.getName());
                cv.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
                cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Aika");
                Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) return false;
                try (OutputStream os = cr.openOutputStream(uri); InputStream in = new FileInputStream(f)) {
                    if (os == null) return false;
                    copy(in, os);
                }
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Aika");
                dir.mkdirs();
                try (OutputStream os = new java.io.FileOutputStream(new File(dir, f.getName())); InputStream in = new FileInputStream(f)) {
                    copy(in, os);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream os) throws java.io.IOException {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) != -1) os.write(buf, 0, n);
    }
}

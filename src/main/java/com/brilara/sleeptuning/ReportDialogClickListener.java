package com.brilara.sleeptuning;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;
import java.util.Iterator;

/**
 * The report centre's delete confirmation. Mode 0 deletes the recording (with its sidecars); mode
 * 1 gets the archived report JSON and deletes it together with its recording.
 */
public final class ReportDialogClickListener implements DialogInterface.OnClickListener {
    public final ReportCenterActivity activity;
    public final File file;
    public final int mode;

    public ReportDialogClickListener(ReportCenterActivity activity, File file, int mode) {
        this.activity = activity;
        this.file = file;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String base;
        if (mode == 1) {
            // "AikaSleep_<base>.json" names the recording it was made from.
            String name = file.getName();
            base = name.substring("AikaSleep_".length(), name.length() - ".json".length());
            file.delete();
        } else {
            base = new File(recording.EdfRecorder.basePath(file.getAbsolutePath())).getName();
        }
        Iterator<DatedFile> it = activity.allReports.iterator();
        while (it.hasNext()) {
            DatedFile df = it.next();
            String p = recording.EdfRecorder.basePath(df.file.getAbsolutePath());
            if (p != null && new File(p).getName().equals(base)) {
                deleteRecording(df.file);
                it.remove();
            }
        }
        if (mode == 0 && file.exists()) deleteRecording(file);
        activity.applyFilters();
        Toast.makeText(activity, R.string.report_delete_done, Toast.LENGTH_SHORT).show();
    }

    private static void deleteRecording(File edf) {
        String base = recording.EdfRecorder.basePath(edf.getAbsolutePath());
        edf.delete();
        if (base == null) return;
        for (String suffix : new String[]{".stage", ".trace", ".snore", ".clas", ".info"}) {
            new File(base + suffix).delete();
        }
    }
}

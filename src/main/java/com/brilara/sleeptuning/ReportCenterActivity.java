/*
 * Lists recording files from the last 90 days, whose headers are read as EDF, as a filterable
 * report list. onCreate scans three app directories and dates each file from its name or
 * modification time. It reads the recording length from the header, sorts the results into
 * allReports, passes them through applyFilters into the adapter, and then starts a background
 * thread. allReports keeps the full scan, while the adapter's entries hold only what the year,
 * month and day filters let through. updateEmptyState switches between the list and the empty
 * message. confirmDelete and openReport route a chosen file either to a delete dialog or to
 * SleepReportActivity.
 */
package com.brilara.sleeptuning;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilara.sleeptuning.report.SleepReportActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.handlers.ReportFileFilter;
import sorting.SortComparator;
import util.ErrorLogger;
import swipe.SwipeHelper;

public class ReportCenterActivity extends BaseActivity {
    /**
     * Full scan result, kept unfiltered so the filters can be changed and reapplied without
     * rescanning.
     */
    public final ArrayList<DatedFile> allReports = new ArrayList();
    public RecyclerView reportList;
    public ReportAdapter adapter;
    public TextView emptyView;
    public TextView filterButton;
    public TextView exportButton;
    /**
     * A filter value of 0 means no constraint; otherwise it must equal the report's year, month or
     * day respectively.
     */
    public int filterMode = 0;
    public int filterQuality = 0;
    public int filterStage = 0;

    /**
     * Strips any directory, the last extension and a tmp_ prefix. For example,
     * "/d/tmp_night.edf.data" gives "night.edf", since only the final dot is cut. Null gives an
     * empty string.
     */
    public static String baseName(String path) {
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        if (slash >= 0) path = path.substring(slash + 1);
        int dot = path.lastIndexOf('.');
        if (dot >= 0) path = path.substring(0, dot);
        if (path.startsWith("tmp_")) path = path.substring(4);
        return path;
    }

    /**
     * Tries three name layouts in turn and returns null if none fits; name must not be null.
     * "2024-03-05_221500" matches the 17-character form and "20240305_221500" the 15-character
     * one. "2024-03-05_45m" is too short for both, so it matches the regex and gives midnight of
     * that day.
     */
    public static Date parseReportDate(String name) {
        Date date = null;

        if (name.length() >= 17) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).parse(name.substring(0, 17));
            } catch (Exception e) { }
        }

        if (name.length() >= 15) {
            try {
                return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).parse(name.substring(0, 15));
            } catch (Exception e) {}
        }

        Matcher matcher = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2})_(\\d+)m$").matcher(name);
        if (matcher.matches()) {
            try {
                date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(matcher.group(1));
            } catch (Exception e) {
            }
        }

        return date;
    }

    /**
     * Reads up to eight bytes from offset as single-byte characters, stopping at a zero byte or
     * the end of the array, then trims the padding spaces. An offset past the end yields an empty
     * string.
     */
    public static String readAsciiField(int offset, byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + 8 && i < data.length; i++) {
            byte b = data[i];
            if (b == 0) break;
            sb.append((char) b);
        }
        return sb.toString().trim();
    }

    /**
     * Archive mode is used only when fromArchive is set and a JSON file exists. Otherwise the EDF
     * path is passed, and with neither file the activity starts without a path extra.
     */
    public final void openReport(File edfFile, File jsonFile, boolean fromArchive) {
        Intent intent = new Intent(this, SleepReportActivity.class);
        if (!fromArchive || jsonFile == null) {
            if (edfFile != null) intent.putExtra("edf_file_path", edfFile.getAbsolutePath());
        } else intent.putExtra("archive_json_path", jsonFile.getAbsolutePath());
        startActivity(intent);
    }

    public final void confirmDelete(File edfFile) {
        // The counts passed, 9 and 4, equal the lengths of the suffixes just matched. A name with
        // none of these suffixes is used unchanged.
        String name = edfFile.getName();
        if (name.endsWith(".edf.aika")) name = ErrorLogger.dropSuffix(9, 0, name);
        else if (name.endsWith(".edf.data")) name = ErrorLogger.dropSuffix(9, 0, name);
        else if (name.endsWith(".edf")) name = ErrorLogger.dropSuffix(4, 0, name);
        File jsonFile = null;

        if (!name.isEmpty()) {
            File reportsDir = new File(getExternalFilesDir(null), "reports");
            File candidate = new File(reportsDir, ErrorLogger.concatTriple("AikaSleep_", name, ".json"));
            // A JSON report counts only if it exists and is over 64 bytes.
            if (candidate.exists() && candidate.length() > 64) jsonFile = candidate;
        }

        // The dialog appears only when a JSON report was found; without one, the EDF file is
        // opened instead of prompting.
        if (jsonFile != null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.task_delete_title)
                    .setMessage(R.string.report_delete_msg)
                    .setPositiveButton(R.string.report_delete_edf_only, new ReportDialogClickListener(this, edfFile, 0))
                    .setNegativeButton(R.string.report_delete_all, new ReportDialogClickListener(this, jsonFile, 1))
                    .show();
        } else {
            openReport(edfFile, null, false);
        }
    }

    /**
     * Requires onCreate to have set the adapter and both views.
     */
    public final void updateEmptyState() {
        boolean isEmpty = adapter.entries.isEmpty();
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        reportList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    public final void applyFilters() {
        // For example, filterMode 2024 with the other two filters at 0 keeps every report from
        // 2024.
        ArrayList<DatedFile> filtered = new ArrayList<>();

        for (DatedFile df : allReports) {
            if (filterMode != 0 && df.year != filterMode) continue;
            if (filterQuality != 0 && df.month != filterQuality) continue;
            if (filterStage != 0 && df.day != filterStage) continue;
            filtered.add(df);
        }

        adapter.entries.clear();
        adapter.entries.addAll(filtered);
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_center);
        findViewById(R.id.back_button).setOnClickListener(new ReportCenterClickListener(this, 0));

        reportList = findViewById(R.id.report_list);
        emptyView = findViewById(R.id.empty_view);
        filterButton = findViewById(R.id.filter_button);
        exportButton = findViewById(R.id.export_button);

        adapter = new ReportAdapter(this);
        reportList.setLayoutManager(new LinearLayoutManager(this));
        reportList.setAdapter(adapter);

        // Attach the swipe helper to the list (ItemTouchHelper detaches it from any previous list
        // first and takes its swipe thresholds from the list's resources).
        SwipeHelper swipeHelper = new SwipeHelper(new SwipeDeleteCallback(this));
        swipeHelper.attachToRecyclerView(reportList);
        filterButton.setOnClickListener(new ReportCenterClickListener(this, 1));
        exportButton.setOnClickListener(new ReportCenterClickListener(this, 2));

        findViewById(R.id.report_list_header).setOnClickListener(new ReportCenterClickListener(this, 3));

        // Clears any earlier scan so the list is rebuilt from scratch.
        allReports.clear();

        // The cut-off is 90 × 86,400,000 = 7,776,000,000 ms before now, and older files are
        // skipped.
        long ninetyDaysMs = System.currentTimeMillis() - 7776000000L;
        ArrayList<File> scanDirs = new ArrayList<>();
        scanDirs.add(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS));
        scanDirs.add(getExternalFilesDir(null));
        // getExternalFilesDir can return null, and the loop skips such entries.
        scanDirs.add(getFilesDir());

        for (File dir : scanDirs) {
            if (dir != null && dir.exists()) {
                File[] files = dir.listFiles(new ReportFileFilter(7));
                if (files == null) continue;

                for (File f : files) {
                    // Files under 1024 bytes are skipped, which also means the 256-byte header
                    // read below has enough data.
                    if (f.lastModified() >= ninetyDaysMs && f.length() >= 1024) {
                        Date reportDate = null;
                        DatedFile df;

                        try {
                            String base = f.getName();

                            if (base.startsWith("Aika_")) {
                                // replace removes every occurrence, not only a leading prefix or
                                // trailing suffix. For example, "Aika_2024-03-05_221500.edf"
                                // becomes "2024-03-05_221500".
                                reportDate = parseReportDate(base.replace("Aika_", "").replace(".edf.data", "").replace(".edf", ""));
                            }

                            // The second layout, e.g. "2024_03_05_2215_n.edf", parses its first 15
                            // characters in the default locale. The modification time is the last
                            // fallback.
                            if (reportDate == null && base.matches("\\d{4}_\\d{2}_\\d{2}_\\d{4}.*\\.edf")) {
                                reportDate = new SimpleDateFormat("yyyy_MM_dd_HHmm", Locale.getDefault()).parse(base.substring(0, 15));
                            }

                            if (reportDate == null) reportDate = new Date(f.lastModified());

                            double durationSec = -1.0;

                            // Record count and record duration from the 256-byte EDF header.
                            try {
                                RandomAccessFile raf = new RandomAccessFile(f, "r");
                                int totalEpochs;
                                double epochSec;
                                try {
                                    byte[] header = new byte[256];
                                    raf.readFully(header);

                                    totalEpochs = -1;
                                    try {
                                        totalEpochs = Integer.parseInt(readAsciiField(236, header));
                                    } catch (NumberFormatException e) {}

                                    epochSec = -1.0;
                                    try {
                                        epochSec = Double.parseDouble(readAsciiField(244, header));
                                    } catch (NumberFormatException e) {}
                                } catch (Throwable th) {
                                    // Closes the file on any failure, attaching a close error as
                                    // suppressed, then rethrows to the outer catch, which leaves
                                    // durationSec at -1.
                                    try {
                                        raf.close();
                                    } catch (Throwable th2) {
                                        th.addSuppressed(th2);
                                    }
                                    throw th;
                                }
                                raf.close();
                                // Duration is known only when both fields parse as positive. For
                                // example, 960 records of 30 s give 28,800 s.
                                if (totalEpochs > 0 && epochSec > 0.0) {
                                    durationSec = totalEpochs * epochSec;
                                }
                            } catch (Exception e) {}

                            // The end time is the start plus the duration; for example, 28,800 s
                            // adds 28,800,000 ms. Without a duration, the modification time is
                            // used.
                            long sleepEndMs = durationSec > 0.0
                                    ? reportDate.getTime() + (long) (1000.0 * durationSec)
                                    : f.lastModified();

                            // An unknown duration of -1 s becomes (int)(-1/60.0) = 0 minutes,
                            // since the cast truncates toward zero; 28,800 s gives 480.
                            df = new DatedFile(f, null, (int) (durationSec / 60.0), sleepEndMs);
                        } catch (Exception e) {
                            // Any failure, such as a second-layout name that won't parse, still
                            // lists the file with 0 minutes and its modification time.
                            df = new DatedFile(f, null, 0, f.lastModified());
                        }

                        allReports.add(df);
                    }
                }
            }
        }

        allReports.sort(new SortComparator(7));
        applyFilters();

        // Started only after the adapter has first been filled, so the list has content before
        // this work runs.
        new Thread(new ScanRunnable(this, 1)).start();
    }
}

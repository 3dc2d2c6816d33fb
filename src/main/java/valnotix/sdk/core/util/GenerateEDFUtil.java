package valnotix.sdk.core.util;

import com.cyteria.common.util.MyLog;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.BufferedInputStream;
import java.io.FileReader;
import java.io.IOException;

import valnotix.sdk.core.bean.EDFEventBean;
import valnotix.sdk.core.bleDeviceSdk.edfplus.WriteEDFFile;

/**
 * Builds the EDF+ file of a recording from the caches StorageRunnable fills while recording:
 * "&lt;name&gt;.edf.data" (5-second blocks of 1250 EEG, 150 accel and 150 gyro samples, 16-bit
 * big-endian, i.e. one EDF record each, the last block possibly shorter) and "&lt;name&gt;.edf.event" (one EDFEventBean as JSON a
 * line). The EDF has the signals EEG (250 Hz), Accel and Gyro (30 Hz) in 5-second records and the
 * events as annotations. isIsGenerating() is true while a file is being built; the offline merge
 * waits for it.
 */
public final class GenerateEDFUtil {

    public static final int[] SAMPLE_RATES = {250, 30, 30};
    public static final String[] LABELS = {"EEG", "Accel", "Gyro"};
    private static final int RECORD_SECONDS = 5;
    private static final String TAG = "GenerateEDFUtil";

    private static volatile boolean isGenerating = false;

    private GenerateEDFUtil() {
    }

    public static boolean isIsGenerating() {
        return isGenerating;
    }

    /**
     * The last block of the cache (StorageRunnable.stopRecord's flush) holds only the seconds left:
     * n samples laid out as n / 310 seconds of EEG, then accel, then gyro. Each signal is
     * completed to the record's 5 seconds with its own last sample.
     */
    static short[] completeLastBlock(short[] block, int n) {
        int perSecond = 0;
        for (int rate : SAMPLE_RATES) {
            perSecond += rate;
        }
        int seconds = Math.max(1, n / perSecond);
        short[] out = new short[block.length];
        int from = 0;
        int to = 0;
        for (int rate : SAMPLE_RATES) {
            int have = Math.min(rate * seconds, Math.max(0, n - from));
            for (int i = 0; i < rate * RECORD_SECONDS; i++) {
                out[to + i] = have == 0 ? 0 : block[from + Math.min(i, have - 1)];
            }
            from += have;
            to += rate * RECORD_SECONDS;
        }
        return out;
    }

    /**
     * Writes edfPath from its caches; a last incomplete block is completed with its last samples.
     * True when the file was written and closed.
     */
    public static synchronized boolean generate(String edfPath, String userName, String birthday, int sex,
                                                String equipment, long startTimeMs) {
        isGenerating = true;
        WriteEDFFile edf = new WriteEDFFile();
        try {
            File data = new File(edfPath + ".data");
            if (!data.isFile()) {
                MyLog.e(TAG, "no data cache for " + edfPath);
                return false;
            }
            int recordSamples = 0;
            for (int rate : SAMPLE_RATES) {
                recordSamples += rate * RECORD_SECONDS;
            }
            edf.writeFileHeader(edfPath, SAMPLE_RATES.length, SAMPLE_RATES, LABELS, userName, birthday, sex,
                    equipment, startTimeMs);
            if (!edf.isOpen()) {
                return false;
            }
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(data)))) {
                short[] record = new short[recordSamples];
                boolean end = false;
                while (!end) {
                    int n = 0;
                    try {
                        for (; n < recordSamples; n++) {
                            record[n] = in.readShort();
                        }
                    } catch (EOFException e) {
                        end = true;
                    }
                    if (n == 0) {
                        break;
                    }
                    if (n < recordSamples) {
                        record = completeLastBlock(record, n);
                    }
                    edf.writeDataNoSyncChecked(record);
                }
            }
            File events = new File(edfPath + ".event");
            if (events.isFile()) {
                Gson gson = new Gson();
                try (BufferedReader reader = new BufferedReader(new FileReader(events))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.trim().isEmpty()) {
                            continue;
                        }
                        try {
                            EDFEventBean event = gson.fromJson(line, EDFEventBean.class);
                            if (event != null) {
                                edf.writeAnnotation(event.getOnset(), event.getDuration(), event.getDescription());
                            }
                        } catch (RuntimeException e) {
                            MyLog.e(TAG, "bad event line: " + line);
                        }
                    }
                }
            }
            edf.closeFileChecked();
            return true;
        } catch (IOException e) {
            MyLog.e(TAG, "generate failed for " + edfPath, e);
            edf.closeFile();
            return false;
        } finally {
            isGenerating = false;
        }
    }
}

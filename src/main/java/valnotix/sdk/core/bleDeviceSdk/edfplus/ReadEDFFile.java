package valnotix.sdk.core.bleDeviceSdk.edfplus;

import com.cyteria.common.util.TimeUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

/**
 * The offline merge's view of a recorded EDF+ file, read through EDFreader: header fields in the
 * form WriteEDFFile.writeFileHeader takes them, and samples by "page" (one page = pageSize samples
 * of a signal, e.g. one second).
 */
public class ReadEDFFile {
    private EDFreader reader;

    /** 0 when the file was opened, -1 when it is missing or not a valid EDF/EDF+ file. */
    public int openEdfFile(String path) {
        closeFile();
        try {
            reader = new EDFreader(path);
            return 0;
        } catch (IOException | EDFException e) {
            reader = null;
            return -1;
        }
    }

    public void closeFile() {
        if (reader == null) return;
        try {
            reader.close();
        } catch (IOException ignored) {
        }
        reader = null;
    }

    /**
     * count physical samples of signal from sample page * pageSize on, or null when the file has
     * fewer.
     */
    public double[] readDataByPage(int signal, int pageSize, int page, int count) {
        if (reader == null || signal < 0 || signal >= reader.getNumSignals() || page < 0) return null;
        long start = (long) page * pageSize;
        if (start + count > reader.getTotalSamples(signal)) return null;
        double[] buf = new double[count];
        try {
            reader.fseek(signal, start);
            if (reader.readPhysicalSamples(signal, buf) != count) return null;
        } catch (IOException | EDFException e) {
            return null;
        }
        return buf;
    }

    /** Start of the recording as TimeUtil.formatTime writes it. */
    public String getStartTime() {
        if (reader == null) return null;
        return TimeUtil.formatTime(new java.util.Date(getStartTimeLong()));
    }

    /** Start of the recording in ms since the epoch (local time of the header). */
    public long getStartTimeLong() {
        if (reader == null) return 0;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(reader.getStartDateYear(), reader.getStartDateMonth() - 1, reader.getStartDateDay(),
                reader.getStartTimeHour(), reader.getStartTimeMinute(), reader.getStartTimeSecond());
        return c.getTimeInMillis() + reader.getStartTimeSubSecond() / 10000;
    }

    /** Data records in the file. */
    public long getRecordNum() {
        return reader == null ? 0 : reader.getNumDataRecords();
    }

    /** Data signals (annotation signals not counted). */
    public int getNumberOfSignals() {
        return reader == null ? 0 : reader.getNumSignals();
    }

    /** Samples per second of each data signal. */
    public int[] getSf() {
        if (reader == null) return new int[0];
        int[] sf = new int[reader.getNumSignals()];
        for (int i = 0; i < sf.length; i++) sf[i] = (int) Math.round(reader.getSampleFrequency(i));
        return sf;
    }

    public String[] getLabels() {
        if (reader == null) return new String[0];
        String[] labels = new String[reader.getNumSignals()];
        for (int i = 0; i < labels.length; i++) labels[i] = reader.getSignalLabel(i);
        return labels;
    }

    public String getName() {
        return reader == null ? "" : reader.getPatientName();
    }

    public String getBirthday() {
        return reader == null ? "" : reader.getPatientBirthDate();
    }

    /** 1 male, 0 female, 2 unknown (as EDFwriter.setPatientGender takes it). */
    public int getSex() {
        if (reader == null) return 2;
        String g = reader.getPatientGender();
        return "Male".equals(g) ? 1 : "Female".equals(g) ? 0 : 2;
    }

    public String getEquipment() {
        return reader == null ? "" : reader.getEquipment();
    }

    /** Annotation signals of the file, at least 1 (as EDFwriter.setNumberOfAnnotationSignals takes it). */
    public int getAnnotationNumber() {
        return reader == null ? 1 : Math.max(1, reader.getNumAnnotationSignals());
    }

    /** Onset and duration in units of 100 ns. */
    public List<EDFAnnotationStruct> getAnnotations() {
        return reader == null ? null : reader.annotationslist;
    }
}

package valnotix.sdk.core.bleDeviceSdk.edfplus;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Writes an EDF+ file (continuous, "EDF+C", 16-bit samples): a 256-byte header, 256 header bytes per
 * signal (the data signals, then the "EDF Annotations" signals), then the data records. Each record
 * holds every data signal's samples of one record duration, then the annotation signals, whose
 * first TAL keeps the record's start time. Annotations given by writeAnnotation are kept and
 * written into the records' annotation signals by close().
 * <p>
 * Units: setDataRecordDuration takes microseconds; setSampleFrequency sets the samples a signal has
 * in one data record (the sample frequency only when the record lasts one second); annotation onset
 * and duration are in units of 100 microseconds. Setters return 0, or -1 for a value out of range
 * or a call after the first samples were written.
 */
public class EDFwriter {

    /** EDF+ with 16-bit samples. */
    public static final int EDFLIB_FILETYPE_EDFPLUS = 0;

    private static final int ANNOT_BYTES = 120;
    private static final String[] MONTHS = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};

    private final RandomAccessFile file;
    private final int numSignals;
    private final int[] samplesPerRecord;
    private final double[] physMax;
    private final double[] physMin;
    private final int[] digMax;
    private final int[] digMin;
    private final String[] labels;
    private final String[] physDim;
    private final String[] transducer;
    private final String[] prefilter;

    private String patientName = "";
    private String patientCode = "";
    private String patientAdditional = "";
    private String patientGender = "";
    private String patientBirthDate = "";
    private String adminCode = "";
    private String technician = "";
    private String equipment = "";
    private String recordingAdditional = "";

    private int startYear, startMonth, startDay, startHour, startMinute, startSecond;
    private int startSubSecondMs = 0;
    /** microseconds */
    private long recordDuration = 1000000L;
    private int annotSignals = 1;

    private boolean headerWritten = false;
    private boolean closed = false;
    private long recordsWritten = 0;
    private int signalPointer = 0;
    private short[] recordBuffer;
    private int[] signalOffset;

    private final List<long[]> annotationTimes = new ArrayList<>();
    private final List<String> annotationTexts = new ArrayList<>();

    public EDFwriter(String filename, int filetype, int numberOfSignals) throws IOException, EDFException {
        if (filetype != EDFLIB_FILETYPE_EDFPLUS) {
            throw new EDFException("unsupported file type " + filetype);
        }
        if (numberOfSignals < 1 || numberOfSignals > 512) {
            throw new EDFException("number of signals out of range: " + numberOfSignals);
        }
        File f = new File(filename);
        this.file = new RandomAccessFile(f, "rw");
        this.file.setLength(0);
        this.numSignals = numberOfSignals;
        samplesPerRecord = new int[numberOfSignals];
        physMax = new double[numberOfSignals];
        physMin = new double[numberOfSignals];
        digMax = new int[numberOfSignals];
        digMin = new int[numberOfSignals];
        labels = new String[numberOfSignals];
        physDim = new String[numberOfSignals];
        transducer = new String[numberOfSignals];
        prefilter = new String[numberOfSignals];
        for (int i = 0; i < numberOfSignals; i++) {
            labels[i] = "";
            physDim[i] = "";
            transducer[i] = "";
            prefilter[i] = "";
        }
        Calendar now = Calendar.getInstance();
        startYear = now.get(Calendar.YEAR);
        startMonth = now.get(Calendar.MONTH) + 1;
        startDay = now.get(Calendar.DAY_OF_MONTH);
        startHour = now.get(Calendar.HOUR_OF_DAY);
        startMinute = now.get(Calendar.MINUTE);
        startSecond = now.get(Calendar.SECOND);
    }

    private boolean badSignal(int s) {
        return headerWritten || s < 0 || s >= numSignals;
    }

    public int setSampleFrequency(int s, int samples) {
        if (badSignal(s) || samples < 1) return -1;
        samplesPerRecord[s] = samples;
        return 0;
    }

    public int setPhysicalMaximum(int s, double value) {
        if (badSignal(s)) return -1;
        physMax[s] = value;
        return 0;
    }

    public int setPhysicalMinimum(int s, double value) {
        if (badSignal(s)) return -1;
        physMin[s] = value;
        return 0;
    }

    public int setDigitalMaximum(int s, int value) {
        if (badSignal(s) || value > 32767) return -1;
        digMax[s] = value;
        return 0;
    }

    public int setDigitalMinimum(int s, int value) {
        if (badSignal(s) || value < -32768) return -1;
        digMin[s] = value;
        return 0;
    }

    public int setSignalLabel(int s, String label) {
        if (badSignal(s)) return -1;
        labels[s] = label == null ? "" : label;
        return 0;
    }

    public int setPhysicalDimension(int s, String dim) {
        if (badSignal(s)) return -1;
        physDim[s] = dim == null ? "" : dim;
        return 0;
    }

    public int setTransducer(int s, String text) {
        if (badSignal(s)) return -1;
        transducer[s] = text == null ? "" : text;
        return 0;
    }

    public int setPreFilter(int s, String text) {
        if (badSignal(s)) return -1;
        prefilter[s] = text == null ? "" : text;
        return 0;
    }

    /** Record duration in microseconds, 1 ms to 60 s. */
    public int setDataRecordDuration(int duration) {
        if (headerWritten || duration < 1000 || duration > 60000000) return -1;
        recordDuration = duration;
        return 0;
    }

    public int setNumberOfAnnotationSignals(int number) {
        if (headerWritten || number < 1 || number > 64) return -1;
        annotSignals = number;
        return 0;
    }

    public int setStartDateTime(int year, int month, int day, int hour, int minute, int second, int millisecond) {
        if (headerWritten || year < 1985 || year > 2084 || month < 1 || month > 12 || day < 1 || day > 31
                || hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second > 59
                || millisecond < 0 || millisecond > 999) return -1;
        startYear = year;
        startMonth = month;
        startDay = day;
        startHour = hour;
        startMinute = minute;
        startSecond = second;
        startSubSecondMs = millisecond;
        return 0;
    }

    public int setPatientName(String name) {
        if (headerWritten) return -1;
        patientName = name == null ? "" : name;
        return 0;
    }

    public int setPatientCode(String code) {
        if (headerWritten) return -1;
        patientCode = code == null ? "" : code;
        return 0;
    }

    /** 0 female, 1 male; anything else leaves it unknown. */
    public int setPatientGender(int gender) {
        if (headerWritten) return -1;
        patientGender = gender == 1 ? "M" : gender == 0 ? "F" : "";
        return 0;
    }

    /** Month 1..12. */
    public int setPatientBirthDate(int year, int month, int day) {
        if (headerWritten || year < 1800 || year > 3000 || month < 1 || month > 12 || day < 1 || day > 31) return -1;
        patientBirthDate = String.format(Locale.US, "%02d-%s-%04d", day, MONTHS[month - 1], year);
        return 0;
    }

    public int setPatientAdditional(String text) {
        if (headerWritten) return -1;
        patientAdditional = text == null ? "" : text;
        return 0;
    }

    public int setAdministrationCode(String text) {
        if (headerWritten) return -1;
        adminCode = text == null ? "" : text;
        return 0;
    }

    public int setTechnician(String text) {
        if (headerWritten) return -1;
        technician = text == null ? "" : text;
        return 0;
    }

    public int setEquipment(String text) {
        if (headerWritten) return -1;
        equipment = text == null ? "" : text;
        return 0;
    }

    public int setRecordingAdditional(String text) {
        if (headerWritten) return -1;
        recordingAdditional = text == null ? "" : text;
        return 0;
    }

    /**
     * Keeps an annotation for close(). Onset from the file start and duration in units of 100
     * microseconds; duration -1 (or below 0) when there is none.
     */
    public int writeAnnotation(long onset, long duration, String description) {
        if (closed || onset < 0) return -1;
        annotationTimes.add(new long[]{onset, duration});
        annotationTexts.add(description == null ? "" : description);
        return 0;
    }

    /** Physical samples of the next signal of the current record (samples-per-record of them). */
    public int writePhysicalSamples(double[] buf) throws IOException {
        if (closed) return -1;
        writeHeaderBeforeSamples();
        int s = signalPointer;
        if (buf.length < samplesPerRecord[s]) return -2;
        for (int i = 0; i < samplesPerRecord[s]; i++) {
            recordBuffer[signalOffset[s] + i] = toDigital(s, buf[i]);
        }
        signalPointer++;
        if (signalPointer == numSignals) {
            writeRecord();
            signalPointer = 0;
        }
        return 0;
    }

    /** Physical samples of every signal of one whole record, signal after signal. */
    public int blockWritePhysicalSamples(double[] buf) throws IOException {
        if (closed || signalPointer != 0) return -1;
        writeHeaderBeforeSamples();
        if (buf.length < recordBuffer.length) return -2;
        for (int s = 0; s < numSignals; s++) {
            for (int i = 0; i < samplesPerRecord[s]; i++) {
                recordBuffer[signalOffset[s] + i] = toDigital(s, buf[signalOffset[s] + i]);
            }
        }
        writeRecord();
        return 0;
    }

    /** Digital samples of every signal of one whole record, signal after signal. */
    public int blockWriteDigitalShortSamples(short[] buf) throws IOException {
        if (closed || signalPointer != 0) return -1;
        writeHeaderBeforeSamples();
        if (buf.length < recordBuffer.length) return -2;
        for (int s = 0; s < numSignals; s++) {
            for (int i = 0; i < samplesPerRecord[s]; i++) {
                int v = buf[signalOffset[s] + i];
                if (v > digMax[s]) v = digMax[s];
                if (v < digMin[s]) v = digMin[s];
                recordBuffer[signalOffset[s] + i] = (short) v;
            }
        }
        writeRecord();
        return 0;
    }

    /** Writes the header with the records so far and flushes the file to disk. */
    public void synchronize() throws IOException, EDFException {
        if (closed) throw new EDFException("file is closed");
        if (!headerWritten) writeHeader();
        writeRecordCount(recordsWritten);
        file.getFD().sync();
    }

    /**
     * Writes the kept annotations into the records' annotation signals (in onset order, as many as
     * the records have room for) and the final header, and closes the file. 0 on success.
     */
    public int close() throws IOException, EDFException {
        if (closed) throw new EDFException("file already closed");
        try {
            if (!headerWritten) writeHeader();
            writeAnnotations();
            writeRecordCount(recordsWritten);
        } finally {
            closed = true;
            file.close();
        }
        return 0;
    }

    private short toDigital(int s, double value) {
        double range = physMax[s] - physMin[s];
        double d = range == 0 ? value
                : (value - physMin[s]) * (digMax[s] - digMin[s]) / range + digMin[s];
        long v = Math.round(d);
        if (v > digMax[s]) v = digMax[s];
        if (v < digMin[s]) v = digMin[s];
        return (short) v;
    }

    /** The header goes out with the first samples; a header that can't be written fails the write. */
    private void writeHeaderBeforeSamples() throws IOException {
        if (headerWritten) return;
        try {
            writeHeader();
        } catch (EDFException e) {
            throw new IOException(e.getMessage());
        }
    }

    private void writeHeader() throws IOException, EDFException {
        for (int s = 0; s < numSignals; s++) {
            if (samplesPerRecord[s] < 1) throw new EDFException("signal " + s + ": no sample frequency");
            if (digMax[s] <= digMin[s]) throw new EDFException("signal " + s + ": digital maximum <= minimum");
            if (physMax[s] == physMin[s]) throw new EDFException("signal " + s + ": physical maximum == minimum");
        }
        signalOffset = new int[numSignals];
        int total = 0;
        for (int s = 0; s < numSignals; s++) {
            signalOffset[s] = total;
            total += samplesPerRecord[s];
        }
        recordBuffer = new short[total];

        int ns = numSignals + annotSignals;
        StringBuilder h = new StringBuilder();
        h.append(field("0", 8));
        h.append(field(sub(patientCode) + " " + sub(patientGender) + " " + sub(patientBirthDate) + " "
                + sub(patientName) + (patientAdditional.isEmpty() ? "" : " " + patientAdditional), 80));
        String startDate = String.format(Locale.US, "%02d-%s-%04d", startDay, MONTHS[startMonth - 1], startYear);
        h.append(field("Startdate " + startDate + " " + sub(adminCode) + " " + sub(technician) + " "
                + sub(equipment) + (recordingAdditional.isEmpty() ? "" : " " + recordingAdditional), 80));
        h.append(String.format(Locale.US, "%02d.%02d.%02d", startDay, startMonth, startYear % 100));
        h.append(String.format(Locale.US, "%02d.%02d.%02d", startHour, startMinute, startSecond));
        h.append(field(String.valueOf(256 * (ns + 1)), 8));
        h.append(field("EDF+C", 44));
        h.append(field("-1", 8));
        h.append(field(seconds(recordDuration * 10), 8));
        h.append(field(String.valueOf(ns), 4));
        for (int s = 0; s < ns; s++) h.append(field(s < numSignals ? labels[s] : "EDF Annotations", 16));
        for (int s = 0; s < ns; s++) h.append(field(s < numSignals ? transducer[s] : "", 80));
        for (int s = 0; s < ns; s++) h.append(field(s < numSignals ? physDim[s] : "", 8));
        for (int s = 0; s < ns; s++) h.append(field(s < numSignals ? number(physMin[s]) : "-1", 8));
        for (int s = 0; s < ns; s++) h.append(field(s < numSignals ? number(physMax[s]) : "1", 8));
        for (int s = 0; s < ns; s++) h.append(field(s < numSignals ? String.valueOf(digMin[s]) : "-32768", 8));
        for (int s = 0; s < ns; s++) h.append(field(s < numSignals ? String.valueOf(digMax[s]) : "32767", 8));
        for (int s = 0; s < ns; s++) h.append(field(s < numSignals ? prefilter[s] : "", 80));
        for (int s = 0; s < ns; s++) h.append(field(String.valueOf(s < numSignals ? samplesPerRecord[s] : ANNOT_BYTES / 2), 8));
        for (int s = 0; s < ns; s++) h.append(field("", 32));
        file.seek(0);
        file.write(h.toString().getBytes(StandardCharsets.US_ASCII));
        headerWritten = true;
    }

    private void writeRecordCount(long records) throws IOException {
        file.seek(236);
        file.write(field(String.valueOf(records), 8).getBytes(StandardCharsets.US_ASCII));
    }

    private int recordBytes() {
        return recordBuffer.length * 2 + annotSignals * ANNOT_BYTES;
    }

    private void writeRecord() throws IOException {
        byte[] out = new byte[recordBytes()];
        int p = 0;
        for (short v : recordBuffer) {
            out[p++] = (byte) (v & 0xff);
            out[p++] = (byte) ((v >> 8) & 0xff);
        }
        byte[] tk = timeKeeping(recordsWritten);
        System.arraycopy(tk, 0, out, p, tk.length);
        file.seek(256L * (numSignals + annotSignals + 1) + recordsWritten * recordBytes());
        file.write(out);
        recordsWritten++;
    }

    /** "+&lt;record start in s&gt;\x14\x14\0" */
    private byte[] timeKeeping(long record) {
        long t = record * recordDuration * 10 + startSubSecondMs * 10000L;
        return ("+" + seconds(t) + "\u0014\u0014\u0000").getBytes(StandardCharsets.US_ASCII);
    }

    private void writeAnnotations() throws IOException {
        Integer[] order = new Integer[annotationTimes.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        java.util.Arrays.sort(order, (a, b) -> Long.compare(annotationTimes.get(a)[0], annotationTimes.get(b)[0]));
        List<Integer> pending = new ArrayList<>();
        Collections.addAll(pending, order);
        long dataBytes = recordBuffer.length * 2L;
        for (long r = 0; r < recordsWritten && !pending.isEmpty(); r++) {
            for (int a = 0; a < annotSignals && !pending.isEmpty(); a++) {
                byte[] area = new byte[ANNOT_BYTES];
                int used = 0;
                if (a == 0) {
                    byte[] tk = timeKeeping(r);
                    System.arraycopy(tk, 0, area, 0, tk.length);
                    used = tk.length;
                }
                int start = used;
                while (!pending.isEmpty()) {
                    int idx = pending.get(0);
                    byte[] tal = tal(annotationTimes.get(idx), annotationTexts.get(idx), ANNOT_BYTES - 1);
                    if (used + tal.length > ANNOT_BYTES && annotSignals == 1 && used == start) {
                        tal = tal(annotationTimes.get(idx), annotationTexts.get(idx), ANNOT_BYTES - used);
                    }
                    if (used + tal.length > ANNOT_BYTES) break;
                    System.arraycopy(tal, 0, area, used, tal.length);
                    used += tal.length;
                    pending.remove(0);
                }
                file.seek(256L * (numSignals + annotSignals + 1) + r * recordBytes() + dataBytes + (long) a * ANNOT_BYTES);
                file.write(area);
            }
        }
    }

    /** "+onset[\x15duration]\x14description\x14\0", the description cut to fit maxLen. */
    private byte[] tal(long[] time, String text, int maxLen) {
        long onset = time[0] * 1000 + startSubSecondMs * 10000L;
        String head = "+" + seconds(onset) + (time[1] >= 0 ? "\u0015" + seconds(time[1] * 1000) : "") + "\u0014";
        byte[] desc = text.replace('\u0014', ' ').replace('\u0015', ' ').replace('\u0000', ' ')
                .getBytes(StandardCharsets.UTF_8);
        int room = maxLen - head.length() - 2;
        int len = Math.max(0, Math.min(desc.length, room));
        // do not cut inside a UTF-8 sequence
        while (len > 0 && len < desc.length && (desc[len] & 0xC0) == 0x80) len--;
        byte[] h = head.getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[h.length + len + 2];
        System.arraycopy(h, 0, out, 0, h.length);
        System.arraycopy(desc, 0, out, h.length, len);
        out[out.length - 2] = 0x14;
        out[out.length - 1] = 0;
        return out;
    }

    /** A time in units of 100 ns as decimal seconds without trailing zeros. */
    static String seconds(long units100ns) {
        long whole = units100ns / 10000000L;
        long frac = units100ns % 10000000L;
        if (frac == 0) return String.valueOf(whole);
        String f = String.format(Locale.US, "%07d", frac);
        while (f.endsWith("0")) f = f.substring(0, f.length() - 1);
        return whole + "." + f;
    }

    private static String number(double v) {
        String s = (v == Math.rint(v)) ? String.valueOf((long) v) : String.valueOf(v);
        return s.length() > 8 ? s.substring(0, 8) : s;
    }

    /** An EDF+ header subfield: unknown is "X", spaces become underscores. */
    private static String sub(String v) {
        if (v == null || v.trim().isEmpty()) return "X";
        return v.trim().replace(' ', '_');
    }

    /** ASCII, cut or padded with spaces to len. */
    private static String field(String v, int len) {
        StringBuilder b = new StringBuilder();
        for (char c : v.toCharArray()) b.append(c >= 32 && c < 127 ? c : '_');
        if (b.length() > len) b.setLength(len);
        while (b.length() < len) b.append(' ');
        return b.toString();
    }
}

/*
 * Opens an EDF or EDF+ file, checks its header and keeps the file open so that samples can be read
 * later on request. The constructor reads the 256-byte main header and the per-signal headers,
 * then works out each signal's byte position within a data record. For EDF+ it also splits the
 * patient and recording subfields and reads every annotation, all before it returns. Afterwards
 * fseek and readPhysicalSamples move a separate position for each data signal and turn stored
 * 16-bit values into physical units. Callers must call close() when they are done.
 */
package valnotix.sdk.core.bleDeviceSdk.edfplus;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an EDF or EDF+ file with 16-bit samples: the header, the signals' parameters, their
 * samples (sequentially per signal, from the position set by fseek) and, for EDF+, the annotations
 * of every "EDF Annotations" signal (time-keeping TALs left out). Signal numbers count the data
 * signals only. Times are in units of 100 ns.
 */
public class EDFreader {

    /**
     * The file type is EDF+ when the reserved header field starts with "EDF+", and plain EDF
     * otherwise.
     */
    public static final int EDFLIB_FILETYPE_EDF = 0;
    public static final int EDFLIB_FILETYPE_EDFPLUS = 1;
    /**
     * Number of time units per second, so one unit is 100 ns: 1.5 s is stored as 15,000,000.
     */
    public static final long EDFLIB_TIME_DIMENSION = 10000000L;

    /** Annotations of an EDF+ file, in file order. */
    public ArrayList<EDFAnnotationStruct> annotationslist = new ArrayList<>();

    private final RandomAccessFile file;
    private final int fileType;
    private final String patient;
    private final String recording;
    /**
     * These stay empty unless the file is EDF+ and the patient or recording field has the expected
     * number of parts.
     */
    private String patientCode = "", patientGender = "", patientBirthDate = "", patientName = "", patientAdditional = "";
    private String adminCode = "", technician = "", equipment = "", recordingAdditional = "";
    private final String reserved;
    private final int startDay, startMonth, startYear, startHour, startMinute, startSecond;
    /**
     * Set from the time-keeping annotation of the first record and subtracted from every
     * annotation onset.
     */
    private long startSubSecond = 0;
    private final int headerBytes;
    private final long numDataRecords;
    /** 100 ns units */
    private final long recordDuration;
    /**
     * The size of one data record across all signals, annotation signals included, at 2 bytes per
     * sample.
     */
    private final int recordBytes;

    /** data signals: index into the file's signal list */
    private final int[] dataSignal;
    /**
     * These arrays use the data-signal number as index, not the file's signal index, which
     * dataSignal maps.
     */
    private final String[] label, transducer, physDim, prefilter, sigReserved;
    private final double[] physMin, physMax;
    private final int[] digMin, digMax, spr, byteOffset;
    /**
     * Next sample to read for each data signal, in samples counted from the start of the signal.
     */
    private final long[] samplePointer;
    private int annotationSignals = 0;

    /**
     * Fails with IOException or EDFException, and closes the file first when the header is
     * rejected.
     */
    public EDFreader(String path) throws IOException, EDFException {
        File f = new File(path);
        if (!f.isFile()) throw new IOException("file not found: " + path);
        file = new RandomAccessFile(f, "r");
        try {
            byte[] head = new byte[256];
            // A single read may return fewer bytes than asked for; a short read counts as a
            // truncated file.
            if (file.read(head) != 256) throw new EDFException("file too short for an EDF header");
            String h = new String(head, StandardCharsets.US_ASCII);
            if (!h.substring(0, 8).trim().equals("0")) throw new EDFException("not an EDF file (version field)");
            patient = h.substring(8, 88).trim();
            recording = h.substring(88, 168).trim();
            String date = h.substring(168, 176);
            String time = h.substring(176, 184);
            try {
                startDay = Integer.parseInt(date.substring(0, 2));
                startMonth = Integer.parseInt(date.substring(3, 5));
                int yy = Integer.parseInt(date.substring(6, 8));
                // Two-digit years 85 to 99 fall in the 1900s and all others in the 2000s, so "90"
                // gives 1990 and "21" gives 2021.
                startYear = yy >= 85 ? 1900 + yy : 2000 + yy;
                startHour = Integer.parseInt(time.substring(0, 2));
                startMinute = Integer.parseInt(time.substring(3, 5));
                startSecond = Integer.parseInt(time.substring(6, 8));
                headerBytes = Integer.parseInt(h.substring(184, 192).trim());
                numDataRecords = Long.parseLong(h.substring(236, 244).trim());
                // The record duration in seconds is converted to time units: "1" gives 10,000,000
                // and "0.5" gives 5,000,000.
                recordDuration = Math.round(Double.parseDouble(h.substring(244, 252).trim()) * EDFLIB_TIME_DIMENSION);
            } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                throw new EDFException("bad header field: " + e.getMessage());
            }
            reserved = h.substring(192, 236).trim();
            int ns;
            try {
                ns = Integer.parseInt(h.substring(252, 256).trim());
            } catch (NumberFormatException e) {
                throw new EDFException("bad number of signals");
            }
            // The header must be exactly one 256-byte block plus one per signal, so 3 signals need
            // 1024 bytes.
            if (ns < 1 || headerBytes != 256 * (ns + 1)) throw new EDFException("header size does not match signals");
            fileType = reserved.startsWith("EDF+") ? EDFLIB_FILETYPE_EDFPLUS : EDFLIB_FILETYPE_EDF;

            byte[] sh = new byte[256 * ns];
            if (file.read(sh) != sh.length) throw new EDFException("file too short for the signal headers");
            String s = new String(sh, StandardCharsets.US_ASCII);
            // Each signal header field is stored for all signals together, one after another, so
            // the next field starts ns times the field width later: labels take 16 bytes each and
            // transducers 80, so the dimensions start at ns * 96.
            String[] allLabel = fields(s, 0, ns, 16);
            String[] allTrans = fields(s, ns * 16, ns, 80);
            String[] allDim = fields(s, ns * 96, ns, 8);
            String[] allPmin = fields(s, ns * 104, ns, 8);
            String[] allPmax = fields(s, ns * 112, ns, 8);
            String[] allDmin = fields(s, ns * 120, ns, 8);
            String[] allDmax = fields(s, ns * 128, ns, 8);
            String[] allPre = fields(s, ns * 136, ns, 80);
            String[] allSpr = fields(s, ns * 216, ns, 8);
            String[] allRes = fields(s, ns * 224, ns, 32);
            int[] allSprN = new int[ns];
            int[] allOffset = new int[ns];
            List<Integer> data = new ArrayList<>();
            List<Integer> annot = new ArrayList<>();
            int bytes = 0;
            for (int i = 0; i < ns; i++) {
                try {
                    allSprN[i] = Integer.parseInt(allSpr[i]);
                } catch (NumberFormatException e) {
                    throw new EDFException("bad samples per record of signal " + i);
                }
                // Signals sit back to back in a record. With 256, 256 and 60 samples they start at
                // bytes 0, 512 and 1024, and one record is 1144 bytes.
                allOffset[i] = bytes;
                bytes += allSprN[i] * 2;
                // Only EDF+ treats "EDF Annotations" as an annotation signal; in plain EDF a
                // signal with that label counts as data.
                if (fileType == EDFLIB_FILETYPE_EDFPLUS && allLabel[i].equals("EDF Annotations")) {
                    annot.add(i);
                } else {
                    data.add(i);
                }
            }
            recordBytes = bytes;
            int n = data.size();
            dataSignal = new int[n];
            label = new String[n];
            transducer = new String[n];
            physDim = new String[n];
            prefilter = new String[n];
            sigReserved = new String[n];
            physMin = new double[n];
            physMax = new double[n];
            digMin = new int[n];
            digMax = new int[n];
            spr = new int[n];
            byteOffset = new int[n];
            samplePointer = new long[n];
            for (int k = 0; k < n; k++) {
                int i = data.get(k);
                dataSignal[k] = i;
                label[k] = allLabel[i];
                transducer[k] = allTrans[i];
                physDim[k] = allDim[i];
                prefilter[k] = allPre[i];
                sigReserved[k] = allRes[i];
                spr[k] = allSprN[i];
                byteOffset[k] = allOffset[i];
                try {
                    physMin[k] = Double.parseDouble(allPmin[i]);
                    physMax[k] = Double.parseDouble(allPmax[i]);
                    digMin[k] = Integer.parseInt(allDmin[i]);
                    digMax[k] = Integer.parseInt(allDmax[i]);
                } catch (NumberFormatException e) {
                    throw new EDFException("bad range of signal " + i);
                }
                // A digital range of zero or less would break the gain division in
                // readPhysicalSamples.
                if (digMax[k] <= digMin[k]) throw new EDFException("digital maximum <= minimum, signal " + i);
            }
            if (fileType == EDFLIB_FILETYPE_EDFPLUS) {
                parseSubfields();
                annotationSignals = annot.size();
                readAnnotations(annot, allSprN, allOffset);
            }
        } catch (IOException | EDFException e) {
            // The file is released before the error goes up to the caller, because no reader
            // object exists to close it afterwards.
            file.close();
            throw e;
        }
    }

    /**
     * Cuts count fixed-width fields of len characters starting at start and trims their padding.
     */
    private static String[] fields(String s, int start, int count, int len) {
        String[] out = new String[count];
        for (int i = 0; i < count; i++) out[i] = s.substring(start + i * len, start + (i + 1) * len).trim();
        return out;
    }

    private static String unsub(String v) {
        // "X" marks an unknown subfield and becomes empty, and underscores stand for spaces.
        return "X".equals(v) ? "" : v.replace('_', ' ');
    }

    private void parseSubfields() {
        // The limit of 5 parts keeps any spaces inside the additional text, which is the last
        // part.
        String[] p = patient.split(" ", 5);
        if (p.length >= 4) {
            patientCode = unsub(p[0]);
            patientGender = "M".equals(p[1]) ? "Male" : "F".equals(p[1]) ? "Female" : "";
            patientBirthDate = unsub(p[2]);
            patientName = unsub(p[3]);
            patientAdditional = p.length == 5 ? p[4] : "";
        }
        String[] r = recording.split(" ", 6);
        // r[1] holds the start date and is not stored; the subfields are used only when the first
        // word is "Startdate".
        if (r.length >= 5 && "Startdate".equals(r[0])) {
            adminCode = unsub(r[2]);
            technician = unsub(r[3]);
            equipment = unsub(r[4]);
            recordingAdditional = r.length == 6 ? r[5] : "";
        }
    }

    /**
     * Reads every record in turn and stops at the first record that is cut short. Each annotation
     * signal holds TALs separated by zero bytes.
     */
    private void readAnnotations(List<Integer> annot, int[] sprAll, int[] offsetAll) throws IOException {
        byte[] record = new byte[recordBytes];
        for (long r = 0; r < numDataRecords; r++) {
            file.seek(headerBytes + r * recordBytes);
            if (file.read(record) != recordBytes) break;
            for (int a = 0; a < annot.size(); a++) {
                int sig = annot.get(a);
                int off = offsetAll[sig];
                int len = sprAll[sig] * 2;
                int p = off;
                boolean first = (a == 0);
                // A zero byte where a TAL would start marks the padding that fills the rest of the
                // signal's space.
                while (p < off + len && record[p] != 0) {
                    int end = p;
                    while (end < off + len && record[end] != 0) end++;
                    // Only the first TAL of the first annotation signal in a record is treated as
                    // time-keeping, and only the one in record 0 sets the sub-second start.
                    parseTal(new String(record, p, end - p, StandardCharsets.UTF_8), first && r == 0, first);
                    first = false;
                    p = end + 1;
                }
            }
        }
    }

    /** One TAL: "+onset[\x15duration]\x14text\x14[text\x14...]" */
    private void parseTal(String tal, boolean startRecord, boolean timeKeeping) {
        // The limit of -1 keeps empty pieces, so a TAL whose first text is empty can be recognised
        // as time-keeping.
        String[] parts = tal.split("\u0014", -1);
        if (parts.length < 2) return;
        String[] time = parts[0].split("\u0015", -1);
        long onset = toUnits(time[0]);
        long duration = time.length > 1 && !time[1].isEmpty() ? toUnits(time[1]) : -1;
        if (timeKeeping && parts[1].isEmpty()) {
            // With "+0.25" as the first onset, startSubSecond becomes 2,500,000, and an annotation
            // at "+3.25" is then stored with onset 30,000,000.
            if (startRecord) startSubSecond = onset % EDFLIB_TIME_DIMENSION;
            return;
        }
        for (int i = 1; i < parts.length; i++) {
            if (!parts[i].isEmpty()) {
                // Each non-empty text becomes its own annotation, sharing the TAL's onset and
                // duration.
                annotationslist.add(new EDFAnnotationStruct(onset - startSubSecond, duration, parts[i]));
            }
        }
    }

    private static long toUnits(String seconds) {
        try {
            // BigDecimal turns decimal seconds into units without floating-point rounding; digits
            // beyond 100 ns are cut off, and a value that cannot be parsed gives 0.
            return new java.math.BigDecimal(seconds.trim()).multiply(java.math.BigDecimal.valueOf(EDFLIB_TIME_DIMENSION)).longValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void check(int s) throws EDFException {
        if (s < 0 || s >= dataSignal.length) throw new EDFException("no signal " + s);
    }

    /** Sets the next sample read from signal s; returns the new position. */
    public long fseek(int s, long position) throws EDFException {
        check(s);
        long total = getTotalSamples(s);
        // The position is clamped to 0..total, so a seek past the end puts the position at the
        // end.
        samplePointer[s] = Math.max(0, Math.min(position, total));
        return samplePointer[s];
    }

    /**
     * Reads up to buf.length physical samples of signal s from its current position; returns the
     * number read (0 at the end).
     */
    public int readPhysicalSamples(int s, double[] buf) throws IOException, EDFException {
        check(s);
        long total = getTotalSamples(s);
        // n is 0 once the position has reached the end, and then nothing is read.
        int n = (int) Math.min(buf.length, total - samplePointer[s]);
        // Maps the digital range onto the physical one. With -200..200 and -32768..32767 the gain
        // is 400/65535 and the offset is 0.5, so the value 32767 gives 200.
        double gain = (physMax[s] - physMin[s]) / (digMax[s] - digMin[s]);
        double offset = physMax[s] / gain - digMax[s];
        int i = 0;
        while (i < n) {
            // the samples left in this record are contiguous: read them at once
            long sample = samplePointer[s] + i;
            // With 256 samples per record, sample 300 lies in record 1 at slot 44, and at most 212
            // samples are read from that record.
            long rec = sample / spr[s];
            int inRec = (int) (sample % spr[s]);
            int count = Math.min(n - i, spr[s] - inRec);
            byte[] bytes = new byte[count * 2];
            file.seek(headerBytes + rec * recordBytes + byteOffset[s] + inRec * 2L);
            file.readFully(bytes);
            for (int k = 0; k < count; k++) {
                // Samples are little-endian; masking the low byte and narrowing to short restores
                // the sign of the 16-bit value.
                int v = (short) ((bytes[k * 2] & 0xff) | (bytes[k * 2 + 1] << 8));
                buf[i + k] = gain * (offset + v);
            }
            i += count;
        }
        // The position moves forward only after every chunk has been read.
        samplePointer[s] += n;
        return n;
    }

    public void close() throws IOException {
        file.close();
    }

    public int getFileType() { return fileType; }
    public String getPatient() { return patient; }
    public String getRecording() { return recording; }
    public String getPatientCode() { return patientCode; }
    public String getPatientGender() { return patientGender; }
    public String getPatientBirthDate() { return patientBirthDate; }
    public String getPatientName() { return patientName; }
    public String getPatientAdditional() { return patientAdditional; }
    public String getAdministrationCode() { return adminCode; }
    public String getTechnician() { return technician; }
    public String getEquipment() { return equipment; }
    public String getRecordingAdditional() { return recordingAdditional; }
    public String getReserved() { return reserved; }
    public int getStartDateDay() { return startDay; }
    public int getStartDateMonth() { return startMonth; }
    public int getStartDateYear() { return startYear; }
    public int getStartTimeHour() { return startHour; }
    public int getStartTimeMinute() { return startMinute; }
    public int getStartTimeSecond() { return startSecond; }
    /** Subsecond part of the start time, 100 ns units. */
    public long getStartTimeSubSecond() { return startSubSecond; }
    /**
     * Annotation signals are not counted here.
     */
    public int getNumSignals() { return dataSignal.length; }
    /** Number of "EDF Annotations" signals (0 for plain EDF). */
    public int getNumAnnotationSignals() { return annotationSignals; }
    public long getNumDataRecords() { return numDataRecords; }
    /** 100 ns units. */
    public long getLongDataRecordDuration() { return recordDuration; }
    public String getSignalLabel(int s) { return label[s]; }
    public String getTransducer(int s) { return transducer[s]; }
    public String getPhysicalDimension(int s) { return physDim[s]; }
    public double getPhysicalMinimum(int s) { return physMin[s]; }
    public double getPhysicalMaximum(int s) { return physMax[s]; }
    public int getDigitalMinimum(int s) { return digMin[s]; }
    public int getDigitalMaximum(int s) { return digMax[s]; }
    public String getPreFilter(int s) { return prefilter[s]; }
    public String getReserved(int s) { return sigReserved[s]; }
    public int getSampelsPerDataRecord(int s) { return spr[s]; }
    /**
     * The int times long product is computed as a long, so large files do not overflow.
     */
    public long getTotalSamples(int s) { return spr[s] * numDataRecords; }

    public double getSampleFrequency(int s) {
        // Samples per record divided by the record length in seconds: 256 samples over 10,000,000
        // units gives 256 Hz, and a zero duration gives 0.
        return recordDuration == 0 ? 0 : (double) spr[s] * EDFLIB_TIME_DIMENSION / recordDuration;
    }
}

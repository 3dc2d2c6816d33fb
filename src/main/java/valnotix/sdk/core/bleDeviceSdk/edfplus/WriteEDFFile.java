/*
 * Writes EDF recordings through an EDFwriter kept in hdl_out, plus two self-contained routines
 * that dump an existing file and write a two-sine sample file. A caller opens a file with
 * writeFileHeader, which creates the writer and sets patient, equipment, per-signal ranges, units,
 * sample counts and start time. The caller then feeds sample blocks through writeData or
 * writeDataNoSync, adds annotations, and ends with closeFile or closeFileChecked. The plain
 * methods report failures by printing and carrying on, while the Checked ones throw IOException.
 * testRead and testWrite use their own reader or writer and never touch hdl_out.
 */
package valnotix.sdk.core.bleDeviceSdk.edfplus;

import android.text.TextUtils;

import com.cyteria.common.util.MMKVUtil;
import com.cyteria.common.util.MyLog;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds one EDFwriter in hdl_out. Every writer method does nothing while it is null, except the
 * Checked ones, which throw. It becomes non-null only after writeFileHeader opens a file.
 * Both closeFile and closeFileChecked clear it.
 */
public class WriteEDFFile {
    private final String TAG = "WriteEDFFile";
    private void goto_exit(int hdl)
    {
    }

    /**
     * Shared close path for testWrite and closeFile: a nonzero result and both exception kinds are
     * printed, never rethrown, so callers cannot tell whether the close succeeded.
     */
    private void closeWriterQuietly(EDFwriter w) {
        try {
            int res = w.close();
            if (res != 0) System.out.printf("EDFwriter.close returned %d\n", res);
        } catch (IOException e) {
            System.out.printf("An error occured while closing the file: ");
            System.out.printf(e.getMessage());
        } catch (EDFException e) {
            System.out.printf("An error occured while closing the file: ");
            System.out.printf(e.getMessage());
        }
    }

    /**
     * Null means no file is open. writeFileHeader sets it, and closeFile or closeFileChecked clears it.
     */
    EDFwriter hdl_out = null;

    /**
     * Close errors are printed and swallowed. hdl_out is cleared, so isOpen returns false
     * after this call.
     */
    public void closeFile() {
        if (hdl_out == null) return;
        // The field is cleared before closing, so isOpen already reports false while the close
        // runs, and a failed close still leaves the object closed.
        EDFwriter w = hdl_out;
        hdl_out = null;
        closeWriterQuietly(w);
    }
    /**
     * Returns quietly when nothing is open. A nonzero close result and an EDFException both
     * surface as IOException, and the finally block clears hdl_out even when it throws, so a
     * failed close cannot be retried on the same writer.
     */
    public void closeFileChecked() throws IOException {
        if (hdl_out == null) return;
        try {
            int res = hdl_out.close();
            if (res != 0) throw new IOException("EDFwriter.close returned " + res);
        } catch (EDFException e) {
            throw new IOException("EDFwriter.close EDFException: " + e.getMessage(), e);
        } finally {
            hdl_out = null;
        }
    }

    /**
     * Reports only whether hdl_out is set, so it is false after closeFile.
     */
    public boolean isOpen() {
        return hdl_out != null;
    }
    public void setAnnotationNumber(int number) {
        if (hdl_out == null) return;
        hdl_out.setNumberOfAnnotationSignals(number);
    }
    /***
     * Prints the header, the signal parameters, the samples and the annotations of an EDF file.
     *
     * @param filename
     */
    public void testRead(String filename) {

        if (TextUtils.isEmpty(filename)) {
            System.out.println("need a filename\n");
            return;
        }
        EDFreader edf;
        double[] buf;
        int samples2read;


        try {
            edf = new EDFreader(filename);
            System.out.printf("Startdate: %02d-%02d-%02d\n", edf.getStartDateDay(), edf.getStartDateMonth(), edf.getStartDateYear());
            System.out.printf("Starttime: %02d:%02d:%02d\n", edf.getStartTimeHour(), edf.getStartTimeMinute(), edf.getStartTimeSecond());
            // File types 0 and 2 are printed as the two free-text header fields; any other type is
            // printed as the individual patient and recording subfields.
            int filetype = edf.getFileType();

            if ((filetype == 0) || (filetype == 2)) {
                System.out.printf("Patient: %s\n", edf.getPatient());
                System.out.printf("Recording: %s\n", edf.getRecording());
            } else {
                System.out.printf("Patient code: %s\n", edf.getPatientCode());
                System.out.printf("Gender: %s\n", edf.getPatientGender());
                System.out.printf("Birthdate: %s\n", edf.getPatientBirthDate());
                System.out.printf("Patient name: %s\n", edf.getPatientName());
                System.out.printf("Patient additional: %s\n", edf.getPatientAdditional());
                System.out.printf("Admin. code: %s\n", edf.getAdministrationCode());
                System.out.printf("Technician: %s\n", edf.getTechnician());
                System.out.printf("Equipment: %s\n", edf.getEquipment());
                System.out.printf("Recording additional: %s\n", edf.getRecordingAdditional());
            }

            System.out.printf("Reserved: %s\n", edf.getReserved());

            int signals = edf.getNumSignals();
            System.out.printf("Number of signals: %d\n", edf.getNumSignals());

            System.out.printf("Number of datarecords: %d\n", edf.getNumDataRecords());
            // The duration is divided by 10^7 to print seconds; a stored value of 10000000 prints
            // as 1.000000.
            System.out.printf("Datarecord duration: %f\n", (double) edf.getLongDataRecordDuration() / 1E7);

            for (int i = 0; i < signals; i++) {
                System.out.printf("Signal: %s\n", edf.getSignalLabel(i));
                System.out.printf("Samplefrequency: %f Hz\n", edf.getSampleFrequency(i));
                System.out.printf("Transducer: %s\n", edf.getTransducer(i));
                System.out.printf("Physical dimension: %s\n", edf.getPhysicalDimension(i));
                System.out.printf("Physical minimum: %f\n", edf.getPhysicalMinimum(i));
                System.out.printf("Physical maximum: %f\n", edf.getPhysicalMaximum(i));
                System.out.printf("Digital minimum: %d\n", edf.getDigitalMinimum(i));
                System.out.printf("Digital maximum: %d\n", edf.getDigitalMaximum(i));
                System.out.printf("Prefilter: %s\n", edf.getPreFilter(i));
                System.out.printf("Samples per datarecord: %d\n", edf.getSampelsPerDataRecord(i));
                System.out.printf("Total samples in file: %d\n", edf.getTotalSamples(i));
                System.out.printf("Reserved: %s\n", edf.getReserved(i));
            }


/* read back the physical samples of every signal */
            buf = new double[1000 / 10];

            for (int i = 0; i < signals; i++) {
                int j = 0;
                // Repeats until a call returns 0, so every signal ends with one empty read. j
                // counts chunks, so sample k of chunk j is printed at index 100 * j + k; chunk 2,
                // position 5 is sample 205.
                do {

                    samples2read = edf.readPhysicalSamples(i, buf);
                    for (int k = 0; k < samples2read; k++) {
                        System.out.println("\u8bfb\u5230" + i + "\u901a\u9053\u7b2c" + (100 * j + k) + "\u4e2a\u6570\uff1a" + buf[k]);

                    }
                    j++;
                } while (samples2read != 0);
            }


/* print the annotations */
            for (int i = 0; i < edf.annotationslist.size(); i++) {
                // Onset is divided by 10^7 to get whole seconds, then split into hours, minutes
                // and seconds; an onset of 37230000000 gives 3723 seconds, printed as 1:02:03.
                System.out.printf("annotation: onset: %d:%02d:%02d    description: %s    duration: %d\n", edf.annotationslist.get(i).onset / 10000000 / 3600,
                        (edf.annotationslist.get(i).onset / 10000000 % 3600) / 60,
                        (edf.annotationslist.get(i).onset / 10000000 % 3600) % 60,
                        edf.annotationslist.get(i).description,
                        edf.annotationslist.get(i).duration);
            }


        } catch (IOException e) {
            System.out.printf("An error occured: ");
            System.out.printf(e.getMessage());
        } catch (EDFException e) {
            System.out.printf("An error occured: ");
            System.out.printf(e.getMessage());
        }

    }


    /***
     * Writes a test file with two sine signals and two annotations.
     *
     * @param filename
     */
    public void testWrite(String filename) {
        EDFwriter edf_hdl = null;
        int i, j, k,
                err_cnt = 0;

        double[] buf1;
        double[] buf2;

        double time,
                time_2,
                time_step_1,
                time_step_2;

        buf1 = new double[1000];
        buf2 = new double[1500];

        try {
            // Creates a two-signal writer; either exception ends the method before anything is
            // configured.
            edf_hdl = new EDFwriter(filename, 0, 2);
        } catch (IOException e) {
            System.out.printf("An error occured while opening the file: ");
            System.out.printf(e.getMessage());
            return;
        } catch (EDFException e) {
            System.out.printf("An error occured while opening the file: ");
            System.out.printf(e.getMessage());
            return;
        }

        // Physical and digital ranges are identical, so each physical value maps one-to-one to a
        // digital value.
        for (k = 0; k < 2; k++) {
            edf_hdl.setPhysicalMaximum(k, 32767);
            edf_hdl.setPhysicalMinimum(k, -32768);
            edf_hdl.setDigitalMaximum(k, 32767);
            edf_hdl.setDigitalMinimum(k, -32768);
            edf_hdl.setPhysicalDimension(k, "uV");
        }

        edf_hdl.setDataRecordDuration(1000000); //设置数据记录当个持续时间 以微妙为单位


        edf_hdl.setSampleFrequency(0, 1000);
        edf_hdl.setSampleFrequency(1, 1500);

        edf_hdl.setSignalLabel(0, "sine 1.7Hz");
        edf_hdl.setSignalLabel(1, "sine 2.6Hz");

        time = 0;
        time_2 = 0;

        // Phase step per sample is 2π × 1.7 / 1000, so the 1000 samples of signal 0 cover 1.7 sine
        // periods; signal 1 uses 2π × 2.6 / 1500 over its 1500 samples.
        time_step_1 = 2.0 * Math.PI / ((double) ((double) 1000 / (double) 1.7));
        time_step_2 = 2.0 * Math.PI / ((double) ((double) 1500 / (double) 2.6));

        // Each pass writes one data record: signal 0's 1000 samples first, then signal 1's 1500.
        // Both phases carry over between passes, so the sines run on across records.
        for (k = 0; k < 20; k++)  //存20条数据记录
        {

            for (i = 0; i < 1000; i++) {
                time += time_step_1;
                buf1[i] = 2000 * Math.sin(time);
            }
            // The first two samples of every record are replaced by fixed values; these values are
            // printed for the first record only.
            buf1[0] = 12.456789;
            buf1[1] = -123.3456789;
            try {
                if (k == 0) {
                    System.out.println("\u5199\u5165\u7b2c\u4e00\u4e2a\u6570 \uff1a " + buf1[0]);
                }
                if (k == 0) {
                    System.out.println("\u5199\u5165\u7b2c\u4e8c\u4e2a\u6570 \uff1a " + buf1[1]);
                }
                // A nonzero return or an IOException stops the loop, closes the writer and
                // returns, leaving a partly written file.
                if ((err_cnt = edf_hdl.writePhysicalSamples(buf1)) != 0)
                {
                    System.out.printf("writePhysicalSamples() returned error: %d\n", err_cnt);
                    closeWriterQuietly(edf_hdl);
                    return;
                }
                for (j = 0; j < 1500; j++) {
                    time_2 += time_step_2;
                    buf2[j] = 2000 * Math.sin(time_2);
                }

                if ((err_cnt = edf_hdl.writePhysicalSamples(buf2)) != 0) {
                    System.out.printf("writePhysicalSamples() returned error: %d\n", err_cnt);
                    closeWriterQuietly(edf_hdl);
                    return;
                }
            } catch (IOException e) {
                System.out.printf("An error occured while writing to the file: ");
                System.out.printf(e.getMessage());
                closeWriterQuietly(edf_hdl);
                return;
            }
        }

        // Both annotations are added after the last record and before the writer is closed.
        edf_hdl.writeAnnotation(0, -1, "Recording starts");
        edf_hdl.writeAnnotation(200000, -1, "Recording ends");

        closeWriterQuietly(edf_hdl);


    }

    /**
     * @param time_64u
     * @param duration_64u
     * @param description
     */
    public void writeAnnotation(long time_64u, long duration_64u, String description) {

        // Does nothing without an open writer; times and duration are passed to the writer
        // unchanged.
        if (hdl_out == null) return;
        hdl_out.writeAnnotation(time_64u, duration_64u, description);
    }


    /***
     * 对传入的数据进行，转16位载入edf文件中
     *
     * @param buf_data
     */
    public void writeData(double[] buf_data) {


        if (hdl_out == null) return;

        // Overwrites the caller's array in place. Each value is truncated toward zero and then
        // wrapped to a signed 16-bit value; for example, 70000.9 becomes 70000, then 4464, and -1 stays -1.
        for (int i = 0; i < buf_data.length; i++) {
            int k = (int) buf_data[i];
            k = (short) k;
            buf_data[i] = k;
        }

        try {
            int err_cnt;
            // blockWritePhysicalSamples takes the whole buffer in one call, and synchronize runs
            // only after a zero result. Any failure is printed and the method returns without
            // closing the file.
            if ((err_cnt = hdl_out.blockWritePhysicalSamples(buf_data)) != 0) {
                System.out.printf("writePhysicalSamples() returned error: %d\n", err_cnt);
                return;
            }
            hdl_out.synchronize();
        } catch (IOException e) {
            System.out.printf("An error occured while writing to the file: ");
            System.out.printf(e.getMessage());
            return;
        } catch (EDFException e) {
            System.out.printf("An error occured while synchronize the file: ");
            System.out.printf(e.getMessage());
            return;
        }

    }


    /***
     * 写入文件头属性
     */
    public void writeFileHeader(String filename, int edf_sample_rate, int[] sample_rate, String[] sample_titles,
                                String name, String comment, int sex, String model, long start_time) {
        try {
            // edf_sample_rate is passed as the writer's signal count and is also the loop bound
            // below, so sample_rate and sample_titles need at least that many entries. A failed
            // open leaves hdl_out null, which turns every later write into a no-op.
            hdl_out = new EDFwriter(filename, 0, edf_sample_rate);
        } catch (IOException e) {
            MyLog.e("WriteEDFFile", "writeFileHeader open fail (IO)", e);
            hdl_out = null; //防止下面npe
            return;
        } catch (EDFException e) {
            MyLog.e("WriteEDFFile", "writeFileHeader open fail (EDF)", e);
            hdl_out = null; //防止下面npe
            return;
        }
        // The stored IMU offset string goes into the patient-additional field only when it is
        // non-empty.
        String offsets = MMKVUtil.getIMUOffset();
        if (!TextUtils.isEmpty(offsets))
            hdl_out.setPatientAdditional(offsets);
        hdl_out.setPatientName(name);
        // The birth date is taken from start_time in epoch milliseconds, with Calendar's
        // zero-based month raised by one.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(start_time));

        hdl_out.setPatientBirthDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        hdl_out.setPatientGender(sex);
        hdl_out.setEquipment(model);
        for (int i = 0; i < edf_sample_rate; i++) {
            hdl_out.setPhysicalMaximum(i, 32767);
            hdl_out.setPhysicalMinimum(i, -32768);
            hdl_out.setDigitalMaximum(i, 32767);
            hdl_out.setDigitalMinimum(i, -32768);
            // Units repeat in groups of three by signal index: 0 is uV, 1 is mV, 2 is g, 3 is uV
            // again, and so on.
            if (i % 3 == 0)
                hdl_out.setPhysicalDimension(i, "uV");
            else if (i % 3 == 1)
                hdl_out.setPhysicalDimension(i, "mV");
            else
                hdl_out.setPhysicalDimension(i, "g");
            // The value given is five times the caller's rate, so 250 becomes 1250; it is set
            // alongside the record duration of 5000000 below.
            hdl_out.setSampleFrequency(i, sample_rate[i] * 5);
            hdl_out.setSignalLabel(i, sample_titles[i]);

        }
        hdl_out.setDataRecordDuration(5000000);
        // A start_time of zero or less skips this step, leaving the writer's default start date
        // and time.
        if (start_time > 0) {
            Calendar sTime = Calendar.getInstance();
            sTime.setTime(new Date(start_time));
            hdl_out.setStartDateTime(sTime.get(Calendar.YEAR),
                    sTime.get(Calendar.MONTH) + 1,
                    sTime.get(Calendar.DAY_OF_MONTH),
                    sTime.get(Calendar.HOUR_OF_DAY),
                    sTime.get(Calendar.MINUTE),
                    sTime.get(Calendar.SECOND),
                    sTime.get(Calendar.MILLISECOND));
        }

    }

    /**
     * Writes digital samples as given, with no conversion and no synchronize call; errors are
     * printed and the method returns.
     */
    public void writeDataNoSync(short[] buf_data) {
        if (hdl_out == null) return;
        try {
            int err_cnt;
            if ((err_cnt = hdl_out.blockWriteDigitalShortSamples(buf_data)) != 0) {
                System.out.printf("writePhysicalSamples() returned error: %d\n", err_cnt);
                return;
            }
        } catch (IOException e) {
            System.out.printf("An error occured while writing to the file: ");
            System.out.printf(e.getMessage());
            return;
        }

    }

    /**
     * Same write as writeDataNoSync, but a missing writer or a nonzero result throws IOException
     * instead of being printed.
     */
    public void writeDataNoSyncChecked(short[] buf_data) throws IOException {
        if (hdl_out == null) throw new IOException("EDF writer not open");
        int err_cnt = hdl_out.blockWriteDigitalShortSamples(buf_data);
        if (err_cnt != 0) {
            throw new IOException("blockWriteDigitalShortSamples returned " + err_cnt);
        }
    }
    /**
     * @param buf_data
     */
    public void writeData(short[] buf_data) {
        // Like writeDataNoSync, but runs synchronize after each successful block write.
        if (hdl_out == null) return;

        try {
            int err_cnt;
            if ((err_cnt = hdl_out.blockWriteDigitalShortSamples(buf_data)) != 0) {
                System.out.printf("writePhysicalSamples() returned error: %d\n", err_cnt);
                return;
            }
            hdl_out.synchronize();
        } catch (IOException e) {
            System.out.printf("An error occured while writing to the file: ");
            System.out.printf(e.getMessage());
            return;
        } catch (EDFException e) {
            System.out.printf("An error occured while synchronize the file: ");
            System.out.printf(e.getMessage());
            return;
        }

    }
}

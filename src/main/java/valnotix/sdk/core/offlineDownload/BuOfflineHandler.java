/*
 * Rebuilds an EDF recording by first copying it into three text files (eeg, accel, gyros) in the
 * offline file's folder. mergeData copies five segments of the source EDF, each followed by blocks
 * read from a binary file, then copies whatever remains of the EDF after that. It then reads the
 * three text files back in step, five lines at a time, and writes each group as 16-bit samples
 * into a new "_new.edf" file. It copies the source annotations, closes both files and sends the
 * device command. Progress is reported through the listener at 97, 99 and 100, and cancelMerge
 * stops the work at any of the isCancel checks.
 */
package valnotix.sdk.core.offlineDownload;

import android.util.Log;

import valnotix.sdk.core.bleDeviceSdk.edfplus.EDFAnnotationStruct;
import valnotix.sdk.core.bleDeviceSdk.edfplus.ReadEDFFile;
import valnotix.sdk.core.bleDeviceSdk.edfplus.WriteEDFFile;
import valnotix.sdk.core.bleDeviceSdk.sdklib.BleConnectSDK;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.MergeDataEvent;
import valnotix.sdk.core.bleDeviceSdk.sdklib.utils.IMUDataHelper;
import valnotix.sdk.core.interfaces.DataMergeListener;
import com.cyteria.common.util.ByteUtil;
import com.cyteria.common.util.FileUtil;
import com.cyteria.common.util.TimeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class BuOfflineHandler {
    private String TAG = "OfflineHandler";

    /**
     * 取消合并edf
     */
    private boolean isCancel = false;

    /**
     * @param file     离线文件信息
     * @param listener 监听回调
     * @param filePath edf文件路径
     */
    public void mergeData(DownLoadOfflineDataRunnable.OfflineFileBean file, DataMergeListener listener, String filePath) {
        // Folder that holds the three intermediate files; every write and the later read-back use
        // this same prefix.
        String baseFilePath = file.getFilePath();
        //数据起始时间偏移（秒）
        int longTime = 0;

        ReadEDFFile readEdf = new ReadEDFFile();
        // A negative result means the source header could not be read, so EVENT_11 is reported
        // before anything is written.
        int readHeaderResult = readEdf.openEdfFile(filePath);
        if (readHeaderResult < 0) {
            if (listener != null) {
                listener.mergeFailure(MergeDataEvent.EVENT_11);
            }
            return;
        }
        //edf头文件时间
        String startTime = readEdf.getStartTime();
        int temLongTime = longTime;
        // Each of the five passes copies one EDF segment and then appends binary blocks;
        // temLongTime carries the start index from one pass to the next.
        int mergeTimes = 5;

        //在线部分合并
        for (int i = 0; i < mergeTimes; i++) {
            // Cancelling closes the reader and returns without calling the listener, so the caller
            // gets neither a failure nor a finish callback.
            if (isCancel) {
                //取消
                readEdf.closeFile();
                return;
            }
            //起始时间添加时间间隔
            String time = TimeUtil.addSecondByStartTimeAll(startTime,
                    temLongTime);
            // Length of this segment in seconds, as the log states, worked out from the header
            // start time shifted by temLongTime.
            int thisTime = TimeUtil.getSecondTimeInterval(time, "udi");
            Log.e(TAG, "合并在线数据， 起始时间戳 " + temLongTime + ", 长度 " + thisTime + "秒");
            for (int j = temLongTime; j < temLongTime + thisTime; j++) {
                if (isCancel) {
                    //取消
                    readEdf.closeFile();
                    return;
                }
                // Each index j reads one page from channels 0, 1 and 2 with the counts 250, 30 and
                // 30. A null from any channel ends only this segment, not the merge.
                double[] eeg = readEdf.readDataByPage(0, 250, j, 250);
                double[] acc = readEdf.readDataByPage(1, 30, j, 30);
                double[] gyros = readEdf.readDataByPage(2, 30, j, 30);
                if (eeg == null || acc == null || gyros == null) {
                    Log.e(TAG, "edf文件读取不到数据, 时间戳在 " + j);
                    break;
                }
                for (int k = 0; k < acc.length; k++) {
                    if (isCancel) {
                        //取消
                        readEdf.closeFile();
                        return;
                    }
                    // Accelerometer values are divided by 1000 before they are stored, so 9810
                    // becomes 9.81.
                    acc[k] = acc[k] / 1000.0;
                }

                String dataFilePath = baseFilePath + File.separator;
                // The read-back pairs lines by position, so every step must write to all three
                // files in the same order to keep them aligned.
                FileUtil.writeContentToFile(dataFilePath + "eeg", ByteUtil.doubleArrayToString(eeg));
                FileUtil.writeContentToFile(dataFilePath + "accel", ByteUtil.doubleArrayToString(acc));
                FileUtil.writeContentToFile(dataFilePath + "gyros", ByteUtil.doubleArrayToString(gyros));
            }
            //本段结束位置，之后加上断线数据的长度
            int endTime = temLongTime + thisTime;

            //读取断线 bin文件
            File binFile = new File("bin 数据");
            int state = 0;
            try (FileInputStream in = new FileInputStream(binFile)) {
                // Each pass reads one byte into state and then tries a 500-byte and a 120-byte
                // block. The loop ends after that single-byte read returns -1 at end of stream.
                while (state != -1) {
                    state = in.read();
                    byte[] eeg = new byte[500];
                    byte[] imu = new byte[120];

                    int eegLength = in.read(eeg);
                    int imuLength = in.read(imu);

                    // Short blocks at the end of the stream are skipped, so only complete pairs
                    // reach the text files.
                    if (eegLength == 500 && imuLength == 120) {

                        // The 120-byte IMU block is split into accelerometer and gyroscope bytes,
                        // then each part is converted with 7 and a channel selector of 1 or 2.
                        byte[] imu_acc = IMUDataHelper.getAccelBytes(imu);
                        byte[] imu_gyros = IMUDataHelper.getGyrosBytes(imu);

                        float[] eegArray = IMUDataHelper.accelByteToFloatArray(eeg);
                        float[] accArray = IMUDataHelper.imuByteToFloatArray(imu_acc, 7, 1);
                        float[] gyrosArray = IMUDataHelper.imuByteToFloatArray(imu_gyros, 7, 2);

                        // Integer division by 250 gives the block length in seconds. For example,
                        // 250 values gives 1, 500 gives 2, and fewer than 250 gives 0.
                        int eegLen = eegArray.length / 250;
                        endTime += eegLen;

                        String dataFilePath = baseFilePath + File.separator;
                        FileUtil.writeContentToFile(dataFilePath + "eeg", ByteUtil.floatArrayToString(eegArray));
                        FileUtil.writeContentToFile(dataFilePath + "accel", ByteUtil.floatArrayToString(accArray));
                        FileUtil.writeContentToFile(dataFilePath + "gyros", ByteUtil.floatArrayToString(gyrosArray));
                    }
                }
            } catch (IOException e) {
                // Any I/O error, including failing to open the binary file, ends the whole merge
                // with EVENT_11 after the reader is closed.
                e.printStackTrace();
                readEdf.closeFile();
                if (listener != null) {
                    listener.mergeFailure(MergeDataEvent.EVENT_11);
                }
                return;
            }
            // The next pass starts right after this segment's EDF and binary data.
            temLongTime = endTime;
        }
        //最后一段离线数据
        long recordNum = readEdf.getRecordNum();

        long dataTipNum = 5;
        // For example, 100 records give 500 indices. If temLongTime is 420, indices 420 to 499 are
        // copied, and if it is already 500 or more, nothing is copied.
        long maxUdi = recordNum * dataTipNum;

        //最后一段离线数据的udi要大于上面的数据部分的数量
        if (maxUdi > temLongTime) {
            for (int i = temLongTime; i < maxUdi; i++) {
                if (isCancel) {
                    //取消
                    readEdf.closeFile();
                    return;
                }
                double[] eeg = readEdf.readDataByPage(0, 250, i, 250);
                double[] acc = readEdf.readDataByPage(1, 30, i, 30);
                double[] gyros = readEdf.readDataByPage(2, 30, i, 30);
                if (eeg == null || acc == null || gyros == null) {
                    Log.e(TAG, "edf文件读取不到数据, 时间戳在 " + i);
                    break;
                }
                for (int k = 0; k < acc.length; k++) {
                    if (isCancel) {
                        //取消
                        readEdf.closeFile();
                        return;
                    }
                    acc[k] = acc[k] / 1000.0;
                }

                String dataFilePath = baseFilePath + File.separator;
                FileUtil.writeContentToFile(dataFilePath + "eeg", ByteUtil.doubleArrayToString(eeg));
                FileUtil.writeContentToFile(dataFilePath + "accel", ByteUtil.doubleArrayToString(acc));
                FileUtil.writeContentToFile(dataFilePath + "gyros", ByteUtil.doubleArrayToString(gyros));
            }
        }
        if (listener != null) {
            // 97 signals that all intermediate files are complete and the EDF rebuild is starting.
            listener.mergeProgress(97);
        }

        WriteEDFFile mergeEdf = new WriteEDFFile();
        // Every ".edf" in the path is replaced, so "rec.edf" becomes "rec_new.edf". A path without
        // ".edf" is left unchanged and names the source file itself.
        String mergeFilePath = filePath.replace(".edf", "_new.edf");
        // The new header takes the signal count, sample rates, labels, subject fields, equipment
        // and start time from the source file.
        mergeEdf.writeFileHeader(
                mergeFilePath,
                readEdf.getNumberOfSignals(),
                readEdf.getSf(),
                readEdf.getLabels(),
                readEdf.getName(),
                readEdf.getBirthday(),
                readEdf.getSex(),
                readEdf.getEquipment(),
                readEdf.getStartTimeLong());
        // The annotation count is set before any data or annotations are written to the new file.
        mergeEdf.setAnnotationNumber(readEdf.getAnnotationNumber());

        //读取数据文件

        //数据缓存
        String dataFilePath = baseFilePath + File.separator;
        try (BufferedReader br1 = new BufferedReader(new FileReader(dataFilePath + "eeg"));
             BufferedReader br2 = new BufferedReader(new FileReader(dataFilePath + "accel"));
             BufferedReader br3 = new BufferedReader(new FileReader(dataFilePath + "gyros"))) {
            String line1;
            String line2;
            String line3;


            // These buffers grow with each parsed line until five lines have been collected.
            double[] eegBuffer = new double[]{};
            double[] accBuffer = new double[]{};
            double[] gyrosBuffer = new double[]{};

            int curCount = 0;

            while ((line1 = br1.readLine()) != null) {
                line2 = br2.readLine();
                // Reading stops at the shortest of the three files, so extra lines in the other
                // files are ignored.
                if (line2 == null) break;
                line3 = br3.readLine();
                if (line3 == null) break;
                double[] eeg = ByteUtil.parseStringToDoubleArray(line1, false);
                double[] acc = ByteUtil.parseStringToDoubleArray(line2, true);
                double[] gyros = ByteUtil.parseStringToDoubleArray(line3, false);

                eegBuffer = ByteUtil.doubleMerger(eegBuffer, eeg);
                accBuffer = ByteUtil.doubleMerger(accBuffer, acc);
                gyrosBuffer = ByteUtil.doubleMerger(gyrosBuffer, gyros);

                curCount++;

                // Every five lines become one write, laid out as all EEG values, then
                // accelerometer, then gyroscope. Any lines left after the last full group of five
                // are never written.
                if (curCount % 5 == 0) {
                    double[] dataBuffer = ByteUtil.doubleMerger(eegBuffer, accBuffer);
                    dataBuffer = ByteUtil.doubleMerger(dataBuffer, gyrosBuffer);

                    short[] dataBufferShort = new short[dataBuffer.length];
                    for (int i = 0; i < dataBuffer.length; i++) {
                        if (isCancel) {
                            readEdf.closeFile();
                            mergeEdf.closeFile();
                            return;
                        }
                        // The double is truncated to an int, its low 16 bits are kept and the
                        // result is cast to short. For example, 70000.7 becomes 70000, masked to
                        // 4464, and -3.9 becomes -3, which stays -3 as a short.
                        dataBufferShort[i] = (short) ((int) dataBuffer[i] & 0xffff);
                    }
                    mergeEdf.writeDataNoSync(dataBufferShort);

                    // The count and buffers are reset so the next group starts empty.
                    curCount = 0;
                    eegBuffer = new double[]{};
                    accBuffer = new double[]{};
                    gyrosBuffer = new double[]{};
                }
            }
        } catch (IOException e) {
            // A read failure closes both EDF files and reports EVENT_11. The partly written new
            // file is left on disk.
            e.printStackTrace();
            readEdf.closeFile();
            mergeEdf.closeFile();
            if (listener != null) {
                listener.mergeFailure(MergeDataEvent.EVENT_11);
            }
            return;
        }
        if (listener != null) {
            listener.mergeProgress(99);
        }

        //回写注解
        List<EDFAnnotationStruct> annotationStructList = readEdf.getAnnotations();

        if (annotationStructList != null) {
            // Annotations are copied after all data records have been written.
            for (int i = 0; i < annotationStructList.size(); i++) {
                if (isCancel) {
                    //取消
                    readEdf.closeFile();
                    mergeEdf.closeFile();
                    return;
                }
                String annotation = annotationStructList.get(i).description;
                long onset = annotationStructList.get(i).onset;
                long duration = annotationStructList.get(i).duration;

                // onset and duration are divided by 1000 with integer division, so 2500 becomes 2.
                mergeEdf.writeAnnotation(annotationStructList.get(i).onset / 1000, annotationStructList.get(i).duration / 1000, annotationStructList.get(i).description);
            }
        }

        // Both files are closed before progress 100 and before the device command is sent.
        readEdf.closeFile();
        mergeEdf.closeFile();

        if (listener != null) {
            listener.mergeProgress(100);
        }
        //发送65指令
        try {
            BleConnectSDK bleSdk = BleConnectSDK.getInstance();
            // The command is sent only while the SDK reports a connection; otherwise a warning is
            // logged.
            if (bleSdk != null && bleSdk.isConnected()) {
                bleSdk.sendEraseDataCommand();
            } else {
                android.util.Log.w(TAG, "设备未连接，无法发送65指令");
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "发送65指令失败", e);
        }

        if (listener != null) {
            // The listener receives the path of the new file built above, not the source path.
            listener.mergeFinish(mergeFilePath);
        }

    }

    /**
     * 取消合并
     */
    public void cancelMerge() {
        // Nothing in this class clears the flag, so any later mergeData call on this instance
        // stops at its first check.
        isCancel = true;
    }

    /**
     * Plain holder for a uid, a file path and an order value, with getters and setters.
     */
    public class OfflineDataInfo {
        String uid;
        String filePath;
        int order;

        public String getFilePath() {
            return filePath;
        }

        public int getOrder() {
            return order;
        }

        public String getUid() {
            return uid;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }
    }

}

/*
 * Turns packages of EEG, accelerometer and gyroscope samples, each saveInternal seconds long, into
 * 16-bit values appended to a data cache file, and keeps record events as JSON lines in an event
 * cache file. startRecord derives both paths, then on a helper thread waits for the next whole
 * second, resets counters and shared buffers, and sets isRecord. Each run call then pulls a
 * package from EEGHandlerRunnable, pads any gaps, and writes buffered events and samples. Events
 * from addEvent and addEventByPackageNum are buffered in mEDFEventList and written on each run,
 * every 30 s from addEDFEvent, and on stopRecord. recordToken ties each start thread to the latest
 * start, so a stale thread cannot turn recording on.
 */
package valnotix.sdk.core.bleDeviceSdk.sdklib.storage;

import android.content.Context;
import android.text.TextUtils;

import com.cyteria.common.util.FileUtil;
import com.cyteria.common.util.TimeUtil;
import com.cyteria.net.oss.SDKLogManager;
import com.google.gson.Gson;

import valnotix.sdk.core.AppSDK;
import valnotix.sdk.core.bean.EDFEventBean;
import valnotix.sdk.core.bleDeviceSdk.edfplus.WriteEDFFile;
import valnotix.sdk.core.bleDeviceSdk.sdklib.BleConnectSDK;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.PackageBean;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.RecordEventCode;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.StorageListener;
import com.cyteria.common.util.ByteUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StorageRunnable implements Runnable {

    private final String TAG = "StorageRunnable";


    private String edfCacheFilePath;

    private String edfEventCacheFilePath;

    /**
     * These hold the last package read by run and are kept between calls. saveAllData uses its own
     * locals instead.
     */
    float[] channel1data;
    float[] channel1AccelData;
    float[] channel1GyrosData;
    double[] channelData;

    private StorageListener storageListener;


    private WriteEDFFile writeEDFFile;
    //每秒250个数据点
    private static final int EEG_SECOND_DATA_NUM = 250;
    /**
     * Counts spliceChannelArray calls since the start, which is the number of packages processed.
     * addEventByPackageNum turns it into a time of 5000 ms per package.
     */
    private long packageNum = 0;

    /**
     * 开始记录的时间
     */
    private long recordStartTime = 0L;
    /**
     * 事件数量
     */
    long eventNum = 0;
    /**
     * 上次数据有效的时间
     */
    long lastValidDataTime = 0;

    /**
     * 是否运行，不会影响record的数据记录和数据回调
     */
    boolean isRunning = true;
    boolean isRecord = false;
    /**
     * 单位s
     */
    final int saveInternal = 5;

    /**
     * 上次打印日志的时间
     */
    long lastLogPrintTime = 0;

    private boolean isDisconnect = false;

    /**
     * Incremented by every startRecord and stopRecord. A start thread goes on only while the value
     * it captured is still the current one.
     */
    private volatile long recordToken = 0L;


    public void startRecord(Context context ,String filePath, String orderId, String sn, int androidVersion,
                            String deviceSoftVersion, boolean[] channels, StorageListener listener) {

        this.storageListener = listener;
        final String finalfilePath;
        // Only the suffix is checked. For example, "rec" becomes "rec.edf", and the cache files
        // are then "rec.edf.data" and "rec.edf.event".
        if (!filePath.endsWith(".edf")) {
            finalfilePath = filePath.concat(".edf");
        } else {
            finalfilePath = filePath;
        }
        edfCacheFilePath =  finalfilePath + ".data";
        edfEventCacheFilePath = finalfilePath + ".event";
        File tempFile = new File(edfCacheFilePath);
        // If creation fails, the listener gets CREATE_EDF_ERROR, but the start still goes ahead.
        if (!tempFile.exists()) {
            try {
                tempFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                if (storageListener != null) {
                    storageListener.onRecordFailure(RecordEventCode.CREATE_EDF_ERROR);
                }
            }
        }
        // Aligns the start to the next whole second. At a clock value ending in 300 ms, sleepTime
        // is 700 and finalStartTime lands on the boundary. sleepTime is always in 1..1000, and a 1
        // ms wait is not slept.
        final long sleepTime = 1000 - System.currentTimeMillis() % 1000;
        final long finalStartTime = System.currentTimeMillis() + sleepTime;
        final long token = ++recordToken;
        new Thread(() -> {
            if (sleepTime>1){
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // A stopRecord or a newer startRecord during the sleep changes recordToken, so this
            // thread quits before touching any shared state.
            if (token != recordToken) {
                return;
            }
            recordStartTime = finalStartTime;
            lastEventPersistMs = finalStartTime;
            eventNum = 0;
            packageNum = 0;

            String startTime = TimeUtil.formatTimeS(new Date(recordStartTime));

            lastValidDataTime = finalStartTime;
            lastLogPrintTime = finalStartTime;

            //清理所有缓存数据
            EEGHandlerRunnable.getInstance().clearBuffer();
            EEGHandlerRunnable.getInstance().clearBlockingQueueData();
            MessageEEGQueue.getInstance().clear();

            // The token is checked again under the same lock that stopRecord uses, so a stop that
            // raced the buffer clearing still wins and isRecord stays false.
            synchronized (StorageRunnable.this) {
                if (token != recordToken) {
                    return;
                }
                isRecord = true;
            }
            if (storageListener != null) {
                storageListener.onStartRecord(finalfilePath);
            }
        }).start();
    }

    private long lastEventPersistMs = 0L;
    private final List<EDFEventBean> mEDFEventList = new ArrayList<>();

    /**
     * Onset and duration come from the callers in units of ms times 10, relative to
     * recordStartTime.
     */
    private void addEDFEvent(long onsetTimeTick, long durationTick, String eventDescription) {
        EDFEventBean edfEventBean = new EDFEventBean(onsetTimeTick, durationTick, eventDescription);
        synchronized (mEDFEventList) {
            mEDFEventList.add(edfEventBean);
        }

        long currentMs = System.currentTimeMillis();
        if (lastEventPersistMs == 0) {
            lastEventPersistMs = currentMs;
        }

        // Writes buffered events and logs a snapshot once at least 30 s have passed since the
        // start thread set lastEventPersistMs or since the last persist here.
        if (currentMs - lastEventPersistMs >= 30 * 1000L) {
            StringBuffer buffer = new StringBuffer();
            ArrayList<EDFEventBean> tempList;
            synchronized (mEDFEventList) {
                tempList = new ArrayList<>(mEDFEventList);
            }
            for (EDFEventBean event : tempList) {
                if (event != null) {
                    buffer.append("事件集合： ");
                    buffer.append(event.toString());
                    buffer.append("; ");
                }
            }
            SDKLogManager.getInstance().sendLog("EDF_EVENT", "记录时间： " + TimeUtil.getCurrentTime() + "  事件数量: " + tempList.size() + "  " + buffer.toString());
            writeEventToFile();
            lastEventPersistMs = currentMs;
        }
    }

    public StorageRunnable() {
    }

    /**
     * 强制保存当前所有数据
     */
    private void saveAllData() {
        // Events are written first, so they are saved even when no sample data remains.
        writeEventToFile();

        // On stop, this flushes whatever whole seconds EEGHandlerRunnable still holds. With no
        // whole second left, only the events are written.
        PackageBean packageBean = EEGHandlerRunnable.getInstance().pickAllSecondData();
        if (packageBean == null || packageBean.getSecondCount() <= 0) {
            return;
        }
        double[] channelData = spliceChannelArray(packageBean.eeg, packageBean.accel,
                packageBean.gyros, packageBean.getSecondCount());
        writeDataToEDF(channelData);
    }

    /**
     * Builds one package as EEG at 250 values per second, then accelerometer at 30, then gyroscope
     * at 30. A 5 s package therefore has 1250 + 150 + 150 = 1550 values.
     */
    private double[] spliceChannelArray(float[] channel1data, float[] channel1accelData, float[] channel1gyrosData,
                                        int secondNum) {
        float[] eeg = channel1data;
        float[] accel = channel1accelData;
        float[] gyros = channel1gyrosData;
        // The counter is incremented even for an empty package, so package times stay on the
        // package grid.
        packageNum++;


        if (eeg == null || accel == null || gyros == null ||
                (channel1data.length == 0 && channel1accelData.length == 0 && channel1gyrosData.length == 0)) {
            // If the whole package is missing, a fill event spanning secondNum seconds is added
            // while connected. For 5 s that is 5000 ms, which puts its onset at the package start.
            // The loss rate is then set to 1 and zeros are returned.
            if (BleConnectSDK.getInstance().isConnected()) {
                addEventByPackageNum(packageNum, secondNum*1000, "fill data");
            }
            updateDataLoseRate(1);
            return new double[EEG_SECOND_DATA_NUM * secondNum +
                    30 * secondNum + 30 * secondNum];
        }

        // 每秒250个数据点
        double[] channel1Arr = new double[secondNum * EEG_SECOND_DATA_NUM];
        // 每秒30个数据点
        double[] channel1AccelArr = new double[secondNum * 30];
        // 每秒30个数据点
        double[] channel1GyrosArr = new double[secondNum * 30];

        int eegFillNum = 0;
        for (int j = 0; j < secondNum * EEG_SECOND_DATA_NUM; j++) {
            if (j < eeg.length) {
                channel1Arr[j] = eeg[j];
            } else {
                //数据不足时用最后一个点补全
                eegFillNum++;
                // Short EEG is padded by repeating its last sample. For example, 1200 samples in 5
                // s leave 50 filled. An empty EEG array beside non-empty channels is filled with
                // 0.
                channel1Arr[j] = eeg.length > 0 ? eeg[eeg.length - 1] : 0;
            }
        }


        //加速度转成mg
        for (int j = 0; j < secondNum * 30; j++) {
            if (j < accel.length) {
                channel1AccelArr[j] = accel[j] * 1000.0f;
            } else {
                //数据不足时用最后一个点补全
                channel1AccelArr[j] = accel.length > 0 ? accel[accel.length - 1] * 1000.0f : 0;
            }
        }

        // Gyroscope values are copied with no unit conversion. Like accelerometer values, padded
        // gyroscope samples are not counted in eegFillNum.
        for (int j = 0; j < secondNum * 30; j++) {
            //数据丢包处理
            if (j < gyros.length) {
                channel1GyrosArr[j] = gyros[j];
            } else {
                channel1GyrosArr[j] = gyros.length > 0 ? gyros[gyros.length - 1] : 0;
            }
        }

        // At 250 Hz each sample lasts 4 ms, so 100 filled samples give a 400 ms fill event that
        // ends at this package's end. A fill of 50 or fewer samples is not marked.
        if (eegFillNum > 50) {
            if (BleConnectSDK.getInstance().isConnected()) {
                int delayCount = eegFillNum * 4;
                addEventByPackageNum(packageNum, delayCount, "fill data");
            }
        }
        // The rate is filled EEG samples over secondNum * 250, which is 1250 for 5 s. For example,
        // 125 filled samples in 5 s give 0.1.
        updateDataLoseRate(eegFillNum / (secondNum * 250f));
        // 更新数据有效时间
        lastValidDataTime = System.currentTimeMillis();

        return ByteUtil.doubleMerger(ByteUtil.doubleMerger(channel1Arr, channel1AccelArr), channel1GyrosArr);
    }

    /**
     * 更新丢包率
     *
     * @param lossRate 丢包率
     */
    private void updateDataLoseRate(float lossRate) {
        EEGHandlerRunnable.getInstance().setPackageLossRate(lossRate);
    }

    private void writeDataToEDF(double[] dataArr) {
        short[] tempArray = new short[dataArr.length];
        for (int i = 0; i < tempArray.length; i++) {
            // Fractions are cut toward zero and only the low 16 bits are kept, so values outside
            // -32768..32767 wrap around. For example, -3.7 becomes -3 and 70000 becomes 4464.
            tempArray[i] = (short) (((int) dataArr[i]) & 0xFFFF);
        }
         saveShortAsByteToFile(tempArray,edfCacheFilePath);

        if (storageListener != null) {
            storageListener.onRecording();
        }
        // This only matters when no start thread has set the start time.
        if (recordStartTime == 0) {
            recordStartTime = System.currentTimeMillis();
        }
    }

    private void writeEventToFile() {
        // The empty check runs before the lock is taken, so events added later wait for the next
        // call.
        if (mEDFEventList.isEmpty() || TextUtils.isEmpty(edfEventCacheFilePath)) {
            return;
        }
        ArrayList<EDFEventBean> tempList;
        synchronized (mEDFEventList) {
            // Copying and clearing under the lock means events added while the file is written go
            // into the next batch and are never written twice.
            tempList = new ArrayList<>(mEDFEventList);
            mEDFEventList.clear();
        }
        int index = 0;
        Gson gson = new Gson();
        for (EDFEventBean event : tempList) {
            if (event != null) {
                String eventJson = gson.toJson(event);
                // Each event becomes one appended JSON line. Null entries are skipped and not
                // counted.
                FileUtil.writeFileByLine(eventJson, edfEventCacheFilePath, true);
                index++;
            }
        }

        SDKLogManager.getInstance().sendLog("EDF_EVENT", "写入事件到文件: " + edfEventCacheFilePath + ", " +
                "写入数量: " + index + ", 写入数据：" + tempList);
    }

    public void addEvent(long startTime, long endTime, String eventDescription) {
        // Events are dropped until recordStartTime is set.
        if (recordStartTime == 0) {
            return;
        }

        // While disconnected, repeated disconnect events and fill events are dropped. One outage
        // therefore gives one disconnect mark and no fill marks until a reconnect event clears the
        // flag.
        if (isDisconnect) {
            if (RecordEventCode.DEVICE_DISCONNECT.getMessage().equals(eventDescription)) {
                return;
            }
            if ("fill data".equals(eventDescription)) {
                return;
            }
        }

        //将当前时间与记录启动时间的时间差放入events
        if (RecordEventCode.DEVICE_DISCONNECT.getMessage().equals(eventDescription)) {
            isDisconnect = true;
        } else if (RecordEventCode.DEVICE_RECONNECT.getMessage().equals(eventDescription)) {
            isDisconnect = false;
        }
        //单位 = millisecond * 10
        long onsetTime = (startTime - recordStartTime) * 10;
        long duration = (endTime - startTime) * 10;
        addEDFEvent(onsetTime <0 ? 0 : onsetTime, duration<=0 ? 0 : duration, eventDescription);

        //事件数量++
        eventNum++;
    }


    public void addEventByPackageNum(long curPackageNum, long delayNum, String eventDescription) {
        // Before any package is processed there is no time base, so the event is dropped.
        if (curPackageNum == 0) {
            return;
        }
        if (isDisconnect) {
            if (RecordEventCode.DEVICE_DISCONNECT.getMessage().equals(eventDescription)) {
                return;
            }
            if ("fill data".equals(eventDescription)) {
                return;
            }
        }

        //将当前时间与记录启动时间的时间差放入events
        if (RecordEventCode.DEVICE_DISCONNECT.getMessage().equals(eventDescription)) {
            isDisconnect = true;
        } else if (RecordEventCode.DEVICE_RECONNECT.getMessage().equals(eventDescription)) {
            isDisconnect = false;
        }
        // This is the package's end in ms, and the event is placed delayNum ms before it. For
        // example, package 3 with delayNum 1200 gives an onset of (15000 - 1200) * 10 = 138000 and
        // a duration of 12000.
        long startTime = 5000 * curPackageNum ;
        //单位 = millisecond * 10
        long onsetTime = (startTime - delayNum) * 10;
        long duration = (delayNum<=0 ? 0 : delayNum) * 10;
        addEDFEvent(onsetTime <0 ? 0 : onsetTime, duration<=0 ? 0 : duration, eventDescription);
        //事件数量++
        eventNum++;
    }


    public double[] convertFloatArrayToDoubleArray(float[] array) {
        double[] doubleArray = new double[array.length];
        for (int i = 0; i < doubleArray.length; i++) {
            doubleArray[i] = array[i];
        }
        return doubleArray;
    }

    public boolean isRecord() {
        return isRecord;
    }

    @Override
    public void run() {
        // Calls made before the start thread sets isRecord, or after stopRecord, do nothing.
        if (!isRecord) {
            return;
        }
        // Pulls saveInternal seconds, so each call produces one package of saveInternal seconds.
        PackageBean packageBean = EEGHandlerRunnable.getInstance().pickData(saveInternal);
        channel1data = packageBean.eeg;
        channel1AccelData = packageBean.accel;
        channel1GyrosData = packageBean.gyros;
        channelData = spliceChannelArray(channel1data, channel1AccelData, channel1GyrosData, saveInternal);
        int length = channelData.length;

        //写入用户标记的事件
        writeEventToFile();

        writeDataToEDF(channelData);

        //超过5分钟没有有效数据则需要把设备断开
        if (Math.abs(System.currentTimeMillis() - lastValidDataTime) > 5 * 60 * 1000) {
            AppSDK.getInstance().closeDevice();//app断开
            lastValidDataTime = System.currentTimeMillis();
        }
    }

    public void saveShortAsByteToFile(short[] shortArray, String filePath) {
        try (
            // 创建文件输出流对象，指定追加模式为 true
            FileOutputStream fileOut = new FileOutputStream(filePath, true);
            // 创建数据输出流对象，包装文件输出流
            DataOutputStream dataOut = new DataOutputStream(fileOut)) {

            // Each short becomes two bytes from ByteUtil.shortToByteBig, and all of them are
            // appended in a single write.
            byte[] byteArray = new byte[shortArray.length * 2];
            for (int i = 0; i < shortArray.length; i++) {
                byteArray[i * 2] = ByteUtil.shortToByteBig(shortArray[i])[0];
                byteArray[i * 2 + 1] = ByteUtil.shortToByteBig(shortArray[i])[1];
            }
            dataOut.write(byteArray);
            dataOut.flush();
            fileOut.flush();

            dataOut.close();
            fileOut.close();

        } catch (Exception e) {
             e.printStackTrace();
        }
    }

    public void stopRecord() {
        // This is the same lock as the start thread's final check. Bumping the token cancels a
        // start that is still pending.
        synchronized (this) {
            recordToken++;
            isRecord = false;
        }

        // Writes the remaining events and seconds before the listener is told about the stop.
        saveAllData();

        if (storageListener != null) {
            storageListener.onStopRecord();
        }
        // After this, later writes no longer reach the old listener.
        this.storageListener = null;
    }

    public void stopThread() {
        this.isRunning = false;
    }


}

/*
 * Downloads a device's offline recording on its own thread. run sends an F1 request through a
 * native method, then polls MessageOfflineDataQueue for head (type 1), compressed-segment (type 2)
 * and response (type 3) packets. Head packets set the expected package count, the status flow and
 * the storage folder offlineData/<UID> under the app's external files directory. Segment packets
 * are filed into packageInfoList by package and segment order, and progress goes to the listener.
 * After a status 3 head, or 20 s of first-transfer silence, the native queryNoDownloadSegmentInfo
 * chooses between native retransmission and startDecompress, which writes one numbered file per
 * package and ends with finishLoad. Failures end the loop through onFailure with a MergeDataEvent,
 * and stopThread ends it without a callback.
 */
package valnotix.sdk.core.offlineDownload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cyteria.common.util.MyLog;

import valnotix.sdk.core.AppSDK;
import valnotix.sdk.core.bleDeviceSdk.sdklib.BleConnectSDK;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.DeviceInfo;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.MergeDataEvent;
import valnotix.sdk.core.bleDeviceSdk.sdklib.utils.EEGDataHelper;
import valnotix.sdk.core.natives.NativeInterface;
import com.cyteria.common.util.ByteUtil;
import com.cyteria.common.util.FileUtil;

import java.io.File;
import java.util.Arrays;

/**
 * One instance serves one download: the caller starts the thread, run drives the whole exchange,
 * and every listener callback is made on this thread inside run's try block.
 */
public class DownLoadOfflineDataRunnable extends Thread {
    
    /**
     * Receives the whole package list and returns a SegmentInfo for a segment still to be fetched,
     * or null; the run loop uses only the null test, retransmitting on non-null and decompressing
     * on null.
     */
    private native SegmentInfo queryNoDownloadSegmentInfo(PackageInfo[] packageInfoList);
    
    private final String TAG = "DownLoadOfflineDataRunnable";
    /**
     * May be null; each callback site in this class checks for null before calling it.
     */
    private DownLoadOfflineDataListener downLoadOfflineDataListener;
    /**
     * Copied into every parsed head as its UID, since unpackDataHead does not read a UID from the
     * packet bytes, and so it also names the storage folder.
     */
    private String currentUID;
    private Context context;
    /**
     * Null until the first head packet whose status is not 6; it is then set once to <external
     * files>/offlineData/<UID>, and the numbered package files plus the hex log files are written
     * inside it.
     */
    private String offlineDataFilePath;
    
    /**
     * Scratch buffer for one package's compressed bytes; the first-transfer path empties it at
     * each new package, and startDecompress rebuilds it from the stored segments before each
     * decompression.
     */
    private byte[] compData = new byte[0];
    
    // 是否处于重传阶段
    private boolean isBeingRetransmitted = false;

    // logging / watchdog
    private long lastHeartbeatLogMs = 0;

    private int lastRetransmitPackageOrder = -1;
    private int lastRetransmitSegmentOrder = -1;
    // 首传超时时锁定的最大包序，重传时跳过更大的包
    private int maxFirstTxPkg = 0;

    // onProgress transition tracking
    private int lastProgress = 0;
    /**
     * Last first-transfer progress value that was logged; starting at -1 makes the first computed
     * value log, and later values log only when they change.
     */
    private int lastLogFirstTxProgress = -1;
    /**
     * Same role as the first-transfer log marker, but for the 80 to 90 range reported during
     * retransmission.
     */
    private int lastLogRetransmitProgress = -1;
    /**
     * Time of the last event that restarts the silence timers: the F1 send, a status 1 or 2 head,
     * each data packet, and each retransmit resend. The 20 s first-transfer timeout and the 1 s
     * retransmit resend are both measured from it.
     */
    private long lastReceiveDataTime = 0l;
    private long segmentRetryStartMs = 0;
    private static final long SEGMENT_RETRY_TIMEOUT_MS = 30_000L;
    private static final int MAX_SAME_SEGMENT_RETRY = 5;
    /**
     * Reset to 0 whenever a valid retransmitted segment is stored, and shown in the heartbeat log.
     */
    private int sameSegmentRetryCount = 0;

    
    /**
     * Package being filled during the first transfer. When its slot in packageInfoList already
     * holds an object, this points to that object, so segments from an earlier run of the same
     * package are kept.
     */
    private PackageInfo currentPackageInfo = null;
    
    /**
     * Indexed by package order minus 1, with length equal to the head's totalNum. A head with a
     * different totalNum replaces it with an empty array, which drops every stored segment.
     */
    private PackageInfo[] packageInfoList = null;
    
    /**
     * Checked at the top of each loop pass and again right after a packet is polled; clearing it
     * makes run return without any listener callback.
     */
    private boolean isRunning = true;

/**
     * 封包信息类
     */
    public class PackageInfo
    {
        /**
         * 封包序号
         */
        int packageOrder = 0;
        
        /**
         * 是否完成接收
         */
        boolean isFinish = false;
        
        /**
         * 包下数据包信息列表
         */
        SegmentData[] segmentData = null;
        
        /**
         * 是否为丢弃包，丢弃的包不参与解压
         */
        boolean isDiscarded = false;
        
    }

    /**
     * 数据包数据类
     */
    public class SegmentData
    {
        /**
         * 封包中数据包序号
         */
        int segmentOrder = 0;
        /**
         * 数据包数据
         */
        byte[] data = null;
    }

    /**
     * 未下载的数据包信息
     */
    public class SegmentInfo
    {
        /**
         * Filled by the native query; the run loop reads neither field and only tests the returned
         * object for null.
         */
        int packageOrder = 0;
        int segmentOrder = 0;
    }

    /**
     * 压缩数据包
     */
    public class CompressDataInfo
    {
        

        /**
         * 封包序号 从1开始
         */
        int packageOrder = 0;

        /**
         * 封包包含的数据包数量
         */
        int packageSegmentNum = 0;
        
        /**
         * 数据包序号 从1开始
         */
        int packageSegmentOrder = 0;

        /**
         * 数据包数据
         */
        byte[] packageSegmentData;

        /**
         * 数据包数据体长度
         */
        int packageSegmentSize = 0;

        /**
         * 获取封包序号
         *
         * @return int
         */
        public int getPackageOrder()
        {
            return packageOrder;
        }

        /**
         * 获取数据包数据
         *
         * @return byte[]
         */
        public byte[] getPackageSegmentData()
        {
            return packageSegmentData;
        }

        /**
         * 获取封包包含的数据包数量
         *
         * @return int
         */
        public int getPackageSegmentNum()
        {
            return packageSegmentNum;
        }

        /**
         * 获取数据包序号
         *
         * @return int
         */
        public int getPackageSegmentOrder()
        {
            return packageSegmentOrder;
        }

        /**
         * 获取数据包数据体长度
         *
         * @return int
         */
        public int getPackageSegmentSize()
        {
            return packageSegmentSize;
        }

        /**
         * 设置封包序号
         *
         * @param packageOrder 封包序号
         */
        public void setPackageOrder(int packageOrder)
        {
            this.packageOrder = packageOrder;
        }

        /**
         * 设置数据包数据
         *
         * @param packageSegmentData 数据包数据
         */
        public void setPackageSegmentData(byte[] packageSegmentData)
        {
            this.packageSegmentData = packageSegmentData;
        }

        /**
         * 设置封包包含的数据包数量
         *
         * @param packageSegmentNum 封包包含的数据包数量
         */
        public void setPackageSegmentNum(int packageSegmentNum)
        {
            this.packageSegmentNum = packageSegmentNum;
        }

        /**
         * 设置数据包序号
         *
         * @param packageSegmentOrder 数据包序号
         */
        public void setPackageSegmentOrder(int packageSegmentOrder)
        {
            this.packageSegmentOrder = packageSegmentOrder;
        }

        /**
         * 设置数据包数据体长度
         *
         * @param packageSegmentSize 数据包数据体长度
         */
        public void setPackageSegmentSize(int packageSegmentSize)
        {
            this.packageSegmentSize = packageSegmentSize;
        }
    }

    /**
     * 应答数据
     */
    public class ResDataInfo
    {
        
        /**
         * 状态
         */
        int status;
        
        /**
         * 封包序号 从1开始
         */
        int packageOrder;
        
        /**
         * 数据包序号 从1开始
         */
        int segmentOrder;
        
        /**
         * 获取状态
         *
         * @return int
         */
        public int getStatus()
        {
            return status;
        }
        
        /**
         * 获取封包序号
         *
         * @return int
         */
        public int getPackageOrder()
        {
            return packageOrder;
        }
        
        /**
         * 获取数据包序号
         *
         * @return int
         */
        public int getSegmentOrder()
        {
            return segmentOrder;
        }
        
        /**
         * 设置状态
         *
         * @param status 状态
         */
        public void setStatus(int status)
        {
            this.status = status;
        }
        
        /**
         * 设置封包序号
         *
         * @param packageOrder 封包序号
         */
        public void setPackageOrder(int packageOrder)
        {
            this.packageOrder = packageOrder;
        }
        
        /**
         * 设置数据包序号
         *
         * @param segmentOrder 数据包序号
         */
        public void setSegmentOrder(int segmentOrder)
        {
            this.segmentOrder = segmentOrder;
        }
    }

    /**
     * 头数据
     */
    public class OfflineDataHeadBean
    {
        /**
         * 总包数
         */
        int totalNum;
        /**
         * 状态
         * 0：数据未开始下载
         * 1：数据压缩中
         * 2：数据压缩完成
         * 3：数据接收完成
         * 4:数据丢弃下载
         * 5:不存在
         * 6 硬件数据已超出有效范围
         */
        int status;
        /**
         * 离线数据唯一标识
         */
        String UID;
        /**
         * 源数据大小
         */
        int srcDataSize;
        /**
         * 脑电采样率
         */
        int eegSampling;
        /**
         * 姿态采样率
         */
        int imuSampling;
        
        /**
         * 已压缩数据的总字节长度
         */
        int compressingOrder;
        
        /**
         * 获取已压缩数据的总字节长度
         *
         * @return int
         */
        public int getCompressingOrder()
        {
            return compressingOrder;
        }
        
        /**
         * 设置已压缩数据的总字节长度
         *
         * @param compressingOrder 已压缩数据的总字节长度
         */
        public void setCompressingOrder(int compressingOrder)
        {
            this.compressingOrder = compressingOrder;
        }
        
        /**
         * 获取脑电采样率
         *
         * @return int
         */
        public int getEegSampling()
        {
            return eegSampling;
        }
        
        /**
         * 获取姿态采样率
         *
         * @return int
         */
        public int getImuSampling()
        {
            return imuSampling;
        }
        
        /**
         * 获取源数据大小
         *
         * @return int
         */
        public int getSrcDataSize()
        {
            return srcDataSize;
        }
        
        /**
         * 获取数据状态
         *
         * @return int
         */
        public int getStatus()
        {
            return status;
        }
        
        /**
         * 获取总包数
         *
         * @return int
         */
        public int getTotalNum()
        {
            return totalNum;
        }
        
        public String getUID()
        {
            return this.UID;
        }
        
        
        public void setEegSampling(int eegSampling)
        {
            this.eegSampling = eegSampling;
        }
        
        public void setImuSampling(int imuSampling)
        {
            this.imuSampling = imuSampling;
        }
        
        public void setSrcDataSize(int srcDataSize)
        {
            this.srcDataSize = srcDataSize;
        }
        
        /**
         * 设置数据状态
         *
         * @param status 状态
         */
        public void setStatus(int status)
        {
            this.status = status;
        }
        
        public void setUID(String UID)
        {
            this.UID = UID;
        }
        
        /**
         * 设置总包数
         *
         * @param totalNum 总包数
         */
        public void setTotalNum(int totalNum)
        {
            this.totalNum = totalNum;
        }
    }
    
    /**
     * 离线数据文件存储信息
     */
    public class OfflineFileBean
    {
        
        /**
         * 跟Head一致
         */
        String UID;
        /**
         * 离线数据的文件路径
         */
        
        String filePath;
        
        public String getFilePath()
        {
            return filePath;
        }
        
        public String getUID()
        {
            return UID;
        }
        
        public void setFilePath(String filePath)
        {
            this.filePath = filePath;
        }
        
        public void setUID(String UID)
        {
            this.UID = UID;
        }
    }
    
    /**
     * 下载离线数据的接口
     */
    public interface DownLoadOfflineDataListener
    {
        /**
         * Called once, when the completion-flag array is first allocated from a head packet, with
         * that head's totalNum.
         */
        void onStart(int totalNum);
        
        /**
         * Receives 10 to 80 during the first transfer, 80 to 90 during retransmission, and 100
         * from finishLoad just before onFinish.
         */
        void onProgress(int progress);
        
        /**
         * Gets a bean with the UID and folder path after decompression. It gets null when the
         * device has nothing to send: totalNum 0 on a status 2 or 3 head, or a status 2 head
         * followed by 20 s with no segment.
         */
        void onFinish(OfflineFileBean fileBean);
        
        /**
         * EVENT_13 on disconnect, EVENT_7 for status 0 or a compressing head with totalNum at most
         * 0, and EVENT_12 for status 5. EVENT_8 when a segment cannot be parsed, and EVENT_3 for a
         * missing head or zero totalNum at timeout or mid-stream. EVENT_9 for resend limits, other
         * timeouts and any exception in run.
         */
        void onFailure(MergeDataEvent mergeDataEvent);
        
        
    }
    
    /**
     * Only stores the arguments; no device traffic or file work happens until the thread runs, and
     * the null path makes the first head packet choose the folder.
     */
    public DownLoadOfflineDataRunnable(Context context, String currentUID, DownLoadOfflineDataListener downLoadOfflineDataListener)
    {
        this.downLoadOfflineDataListener = downLoadOfflineDataListener;
        this.context = context;
        this.currentUID = currentUID;
        
        offlineDataFilePath = null;
        
    }
    
    /**
     * Length totalNum + 1. Index 0 holds the totalNum it was built for, and index n is set to 1
     * when package n completes during the first transfer. A head with a different totalNum
     * reallocates it and clears those flags.
     */
    private int[] isReceiveData = null;
    
    /**
     * 结束下载
     */
    private void finishLoad()
    {
        // Reports 100 first, then hands the listener the folder of decompressed files. The head
        // field is non-null on every path that reaches here, because each caller path has already
        // required a head.
        MyLog.d("DIAG_SYNC", "DownLoadOfflineDataRunnable finishLoad enter beforeDecompress=" + beforeDecompressSize + " afterDecompress=" + afterDecompressSize + " filePath=" + offlineDataFilePath);
        if (downLoadOfflineDataListener != null)
        {
            downLoadOfflineDataListener.onProgress(100);
        }
        
        OfflineFileBean fileBean = new OfflineFileBean();
        // The UID comes from the head, which carries the constructor's currentUID.
        fileBean.setUID(offlineDataHead_long_pkg.getUID());
        fileBean.setFilePath(offlineDataFilePath);
        
        if (null != downLoadOfflineDataListener)
        {
            downLoadOfflineDataListener.onFinish(fileBean);
        }
        
    }
    
    /**
     * The first counter counts F1 resends. The second counts retransmit resends after silence; it
     * fails the download above 30 and is reset by each valid retransmitted segment.
     */
    private int timeoutResendCount = 0;
    private int timeoutF3ResendCount = 0;
    /**
     * Set by a status 1 head and cleared by a status 2 head or any first-transfer segment. While
     * it is true, the 20 s first-transfer timeout neither fails the download nor finishes it.
     */
    private boolean isCompressing = false;
    
    
    /**
     * Byte totals summed over packages in startDecompress and only logged in finishLoad. The
     * compressed total counts every package that has segments, including ones later skipped, while
     * the decompressed total counts only accepted outputs.
     */
    private long beforeDecompressSize = 0;
    private long afterDecompressSize = 0;
    
    /**
     * 解压数据 - 使用 QuickLZ 解压
     */
    private boolean startDecompress()
    {
        // Walks the slots in order; slot i becomes file i + 1, so package 3 is written as
        // <folder>/3.
        for (int i = 0; i < packageInfoList.length; i++)
        {
            // A null slot means no segment of that package was ever stored, so no file is produced
            // for it.
            if (packageInfoList[i] == null || packageInfoList[i].isDiscarded)
            {
                // 丢弃的包不参与解压
                continue;
            }
            // 清空解压数据
            compData = new byte[0];
            if (packageInfoList[i].segmentData == null)
            {
                // A package with no segment array is skipped without resetting anything else, so
                // the next package starts from an empty buffer anyway.
                continue;
            }
            // 整合所有数据
            for (int j = 0; j < packageInfoList[i].segmentData.length; j++)
            {
                // Missing segments become empty arrays, so a gap adds zero bytes and the merged
                // buffer is the received segments in segment order. This also changes the stored
                // package list in place.
                if (packageInfoList[i].segmentData[j] == null)
                {
                    packageInfoList[i].segmentData[j] = new SegmentData();
                }
                if (packageInfoList[i].segmentData[j].data == null)
                {
                    packageInfoList[i].segmentData[j].data = new byte[0];
                }
                // Appends this segment's bytes to the package buffer, so a package with segments
                // of 200, 200 and 57 bytes yields a 457-byte input.
                compData = ByteUtil.byteMerger(compData, packageInfoList[i].segmentData[j].data);
            }
            int compAddCount = compData.length;
            // Counted before the size and decompression checks, so skipped packages still add to
            // this total.
            beforeDecompressSize += compAddCount;
            try {
                if (offlineDataFilePath != null) {
                    // Records each package's compressed bytes as a hex line tagged pkg#<n>. Any
                    // exception from this diagnostic write is swallowed, so the decompression
                    // below still runs.
                    FileUtil.writeContentToFile(offlineDataFilePath + File.separator + "offline_compress_packets.txt",
                        "pkg#" + (i + 1) + ":" + ByteUtil.byteArrayToHexString(compData) + "\n");
                }
            } catch (Exception e) {
                // ignore - logging failure should not affect main flow
            }

            // 压缩数据超过 10MB 时不解压
            if (compData.length > 10485760)
            {
                // An oversized package produces no file and adds nothing to the decompressed
                // total; the loop moves to the next package.
                continue;
            }

            // 使用 QuickLZ 解压
            byte[] decompressBuffer;
            try
            {
                // Native QuickLZ decompression. A null result, an OutOfMemoryError or any
                // Exception skips only this package, and the remaining packages are still
                // processed.
                decompressBuffer = NativeInterface.decompressQuicklz(compData);
                if (decompressBuffer == null)
                {
                    Log.e(TAG, "解压失败: 解压后数据为null");
                    continue;
                }
            } catch (OutOfMemoryError e)
            {
                Log.e(TAG, "解压失败: OutOfMemoryError - " + e.getMessage());
                continue;
            } catch (Exception e)
            {
                Log.e(TAG, "解压失败: Exception - " + e.getMessage(), e);
                continue;
            }

            // 检查解压后的数据大小
            if (decompressBuffer.length <= Math.max(compData.length * 100, 104857600))
            {
                // Accepted outputs are at most the larger of 100 times the compressed length and
                // 104857600 bytes. For example, 2,000,000 compressed bytes allow up to
                // 200,000,000, while 1,000 compressed bytes allow up to 104,857,600.
                int afterAddCount = decompressBuffer.length;
                afterDecompressSize += afterAddCount;
                try {
                    if (offlineDataFilePath != null) {
                        FileUtil.writeContentToFile(offlineDataFilePath + File.separator + "offline_compress_compare.txt",
                            "pkg#" + (i + 1) + ": 解压前=" + compAddCount + " 字节, 解压后=" + afterAddCount + " 字节\n");
                    }
                } catch (Exception e) {
                    // ignore - logging failure should not affect main flow
                }

                if (decompressBuffer.length > 0) {
                    for (int k = 0; k < decompressBuffer.length - 1; k++) {
                        if (decompressBuffer[k] == (byte) 0x7A) { // 'z'
                            if (k + 3 < decompressBuffer.length) {
                                byte a = decompressBuffer[k + 1];
                                byte b = decompressBuffer[k + 2];
                                byte c = decompressBuffer[k + 3];
                            }
                        }
                    }
                }

                // The raw output is saved as the 1-based package number, with a matching .hex.txt
                // copy beside it; a failure writing the hex copy is ignored.
                String dataPath = offlineDataFilePath + File.separator + (i + 1);
                FileUtil.saveDataToFile(decompressBuffer, dataPath);
                // 同时保存解压后数据的十六进制文本
                try {
                    FileUtil.writeContentToFile(dataPath + ".hex.txt", ByteUtil.byteArrayToHexString(decompressBuffer) + "\n");
                } catch (Exception e) {
                    // ignore
                }
            } else
            {
                // An output above the bound is only logged; no file is written for that package.
                Log.e(TAG, "解压失败: 解压后数据大小异常 - " + decompressBuffer.length + " 字节");
            }
        }
        
        // 解压完再结束
        finishLoad();
        // Returns true on every path, and finishLoad has already run even if no package was
        // written, so the caller ends its loop whenever decompression happens.
        return true;
    }
    
    /**
     * 开始重传，返回 true 表示重传完成
     */
    private native boolean startRetransmission();
    
    /**
     * 发送 F1 指令
     */
    private native void startF1Transform();
    
    @Override
    public void run()
    {
        // The implicit Thread() constructor sets no Runnable target, so Thread.run here does
        // nothing.
        super.run();
        MyLog.d("DIAG_SYNC", "DownLoadOfflineDataRunnable run enter UID=\"" + currentUID + "\" threadId=" + Thread.currentThread().getId());
        
        timeoutResendCount = 0;
        timeoutF3ResendCount = 0;
        // Sum of the segment counts announced by each new package run, which serves as the
        // expected segment total in the retransmit progress formula.
        int totalPackageNum = 0;
        int firstReceivedPackageSegmentNum = 0; // 首传收包
        int secondReceivedPackageSegmentNum = 0; // 二次传输重传的收包数
        int currentOrder = 0; // 首传当前封包序号
        // Segments received since the current package run began; used with the segment order to
        // decide that a package arrived complete.
        int realSegmentCount = 0; // 首传当前封包已收数据包数
        try
        {
            // Starts with no head, so every timeout check treats the device as silent until a head
            // packet is parsed.
            offlineDataHead_long_pkg = null;
            
            // F1 goes out before the first poll; head packets are expected in reply, and segment
            // packets are dropped until a head has sized the package list.
            startF1Transform();
            // The 20 s wait for the head packet counts from F1.
            lastReceiveDataTime = System.currentTimeMillis();

            // Each pass polls once, handles either the empty-queue timers or one packet, runs the
            // missing-segment check when requested, then sleeps 1 ms. A continue skips the check
            // and the sleep.
            while (isRunning)
            {
                // 获取离线数据
                OfflineDataBean offlineDataBean = MessageOfflineDataQueue.getInstance().poll();
                // 为 true 时查询未下载的数据包：有则重传，无则解压
                boolean checkMissingSegments = false;
                if (offlineDataBean == null)
                {
                    long nowMs = System.currentTimeMillis();
                    // Taking the absolute value keeps the elapsed time positive if the wall clock
                    // moves backwards.
                    long timeSinceLastRecv = Math.abs(nowMs - lastReceiveDataTime);

                    // heartbeat log every 5s
                    if (nowMs - lastHeartbeatLogMs > 5000) {
                        // The field starts at 0, so the first empty poll logs; after that, a
                        // heartbeat is logged at most once per 5000 ms.
                        lastHeartbeatLogMs = nowMs;
                        MyLog.d("DIAG_SYNC", "DownLoadOfflineDataRunnable heartbeat queueEmpty timeSinceLastRecv=" + timeSinceLastRecv + "ms isCompressing=" + isCompressing + " isBeingRetransmitted=" + isBeingRetransmitted + " firstReceived=" + firstReceivedPackageSegmentNum + "/" + (offlineDataHead_long_pkg == null ? 0 : offlineDataHead_long_pkg.getTotalNum()) + " secondReceived=" + secondReceivedPackageSegmentNum + " totalPackageNum=" + totalPackageNum + " lastProgress=" + lastProgress + " timeoutF3ResendCount=" + timeoutF3ResendCount + " sameSegmentRetryCount=" + sameSegmentRetryCount);
                    }

                    // detect disconnect
                    if (!BleConnectSDK.getInstance().isConnected())
                    {
                        // Connection is checked only when the queue is empty, so packets already
                        // queued are still handled before a disconnect ends the download.
                        MyLog.e("DIAG_SYNC", "DownLoadOfflineDataRunnable device disconnected during download -> mergeFailure EVENT_13");
                        if (null != downLoadOfflineDataListener)
                        {
                            downLoadOfflineDataListener.onFailure(MergeDataEvent.EVENT_13);
                        }
                        break;
                    }
                    
                    // When the device reports compression done but no data segment has arrived
                    // yet, this waits up to the 20 s first-transfer timeout, which then finishes
                    // the download below.
                    if (offlineDataHead_long_pkg != null && offlineDataHead_long_pkg.getStatus() == 2 && firstReceivedPackageSegmentNum == 0 && !isBeingRetransmitted && !isCompressing && timeSinceLastRecv <= 20000) {
                        // 压缩已完成但尚未收到首传数据包，继续等待
                    } else if (isBeingRetransmitted) {
                        // 重传阶段超过 1s 未收包则重发 F3
                        if (timeSinceLastRecv > 1000) {
                            // Resends at most once per second of silence because the timestamp is
                            // reset first. For example, about 31 silent seconds with no valid
                            // segment push the count to 31 and fail with EVENT_9.
                            MyLog.d("DIAG_SYNC", "DownLoadOfflineDataRunnable retransmit timeout timeSinceLastRecv=" + timeSinceLastRecv + "ms, resend F3");
                            lastReceiveDataTime = System.currentTimeMillis();
                            // A true result ends the loop here with no further callback from this
                            // class.
                            if (startRetransmission()) {
                                MyLog.d("DIAG_SYNC", "DownLoadOfflineDataRunnable retransmit finished -> break loop");
                                break;
                            }

                            timeoutF3ResendCount++;
                            MyLog.d("DIAG_SYNC", "DownLoadOfflineDataRunnable retransmit F3 resend count=" + timeoutF3ResendCount + "/30");

                            if (timeoutF3ResendCount > 30) {
                                MyLog.e("DIAG_SYNC", "DownLoadOfflineDataRunnable retransmit F3 resend > 30 -> mergeFailure EVENT_9");
                                if (null != downLoadOfflineDataListener) {
                                    downLoadOfflineDataListener.onFailure(MergeDataEvent.EVENT_9);
                                }
                                break;
                            }
                        }
                    } else {
                        // 首传阶段超过 20s 未收包
                        if (timeSinceLastRecv > 20000) {
                            // The first-transfer branches are tried in order: no usable head, then
                            // a current package, then status 2 with no segments, then a head that
                            // is not compressing.
                            MyLog.w("DIAG_SYNC", "DownLoadOfflineDataRunnable firstTx timeout(20s) timeSinceLastRecv=" + timeSinceLastRecv + "ms");
                            // If head is missing or totalNum is invalid, fail the download
                            if (offlineDataHead_long_pkg == null || offlineDataHead_long_pkg.getTotalNum() == 0) {
                                // A null head and a head with totalNum 0 both fail here, so the
                                // remaining branches only ever see a non-null head.
                                MyLog.e("DIAG_SYNC", "DownLoadOfflineDataRunnable firstTx timeout: head null or totalNum=0 -> mergeFailure EVENT_3");
                                Log.e(TAG, "2  --- offlineDataHeadBean is null or getTotalNum() == 0");
                                if (null != downLoadOfflineDataListener) {
                                    downLoadOfflineDataListener.onFailure(MergeDataEvent.EVENT_3);
                                }
                                break;
                            }

                            if (currentPackageInfo != null && !isBeingRetransmitted) {
                                // Real-time EEG is paused on both paths that end the first
                                // transfer, the timeout here and the status 3 head.
                                AppSDK.getInstance().setPauseRealTimeEEG(true);
                                // On a first-transfer timeout, the current package is kept in its
                                // own slot, the same way a status 3 head does. Its order becomes
                                // the highest package that retransmission will accept.
                                packageInfoList[currentPackageInfo.packageOrder - 1] = currentPackageInfo;
                                // For example, a timeout while package 7 of 20 is arriving sets
                                // the limit to 7, so retransmitted segments of packages 8 to 20
                                // are dropped. The order minus 1 must be a valid index, otherwise
                                // the array store throws and the outer catch reports EVENT_9.
                                maxFirstTxPkg = currentPackageInfo.packageOrder;
                                MyLog.w("DIAG_SYNC", "DownLoadOfflineDataRunnable firstTx timeout: lock maxFirstTxPkg=" + maxFirstTxPkg + "/" + offlineDataHead_long_pkg.getTotalNum() + " (retransmit will skip pkg>" + maxFirstTxPkg + ")");
                                int firstReceived = firstReceivedPackageSegmentNum;
                                int totalSegments = totalPackageNum;
                                if (totalSegments > 0) {
                                    int progress = (totalSegments - firstReceived) * 100 / totalSegments;
                                }
                                // 首传阶段结束
                                checkMissingSegments = true;
                            } else if (offlineDataHead_long_pkg != null && offlineDataHead_long_pkg.getStatus() == 2 && firstReceivedPackageSegmentNum == 0 && !isCompressing) {
                                // Device reports compression finished but sent no packets; finish immediately
                                MyLog.d("DIAG_SYNC", "DownLoadOfflineDataRunnable firstTx timeout: status=2 but 0 packets received -> device thinks done, onFinish(null)");
                                // Reached only when no segment was ever received, so there is no
                                // current package.
                                if (null != downLoadOfflineDataListener) {
                                    downLoadOfflineDataListener.onFinish(null);
                                }
                                break;
                            } else if (!isCompressing) {
                                if (offlineDataHead_long_pkg != null) {
                                    // A head exists and the device is not compressing, but no
                                    // package is in progress and the status-2-with-no-segments
                                    // case does not apply, so the download fails.
                                    MyLog.e("DIAG_SYNC", "DownLoadOfflineDataRunnable firstTx timeout: head!=null & no currentPkg -> mergeFailure EVENT_9 (status=" + offlineDataHead_long_pkg.getStatus() + ")");
                                    if (null != downLoadOfflineDataListener) {
                                        downLoadOfflineDataListener.onFailure(MergeDataEvent.EVENT_9);
                                    }
                                    break;
                                } else {
                                    // 未收到头数据，重发 F1（最多 3 次）
                                    timeoutResendCount++;
                                    MyLog.d("DIAG_SYNC", "DownLoadOfflineDataRunnable firstTx timeout: F1 resend count=" + timeoutResendCount + "/3");
                                    if (timeoutResendCount > 3) {
                                        MyLog.e("DIAG_SYNC", "DownLoadOfflineDataRunnable firstTx F1 resend > 3 -> mergeFailure EVENT_9");
                                        if (null != downLoadOfflineDataListener) {
                                            downLoadOfflineDataListener.onFailure(MergeDataEvent.EVENT_9);
                                        }
                                        break;
                                    } else {
                                        startF1Transform();
                                        realSegmentCount = 0;
                                        firstReceivedPackageSegmentNum = 0;
                                        currentOrder = 0;
                                        totalPackageNum = 0;
                                        secondReceivedPackageSegmentNum = 0;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A stop requested while a packet was being polled drops that packet and
                    // returns; only the finally log runs.
                    if(!isRunning) {
                        return;
                    }
                    
                    OfflineDataBean bean = offlineDataBean;
                    if (bean.getData() != null && bean.getData().length > 0) {
                        ByteUtil.byteArrayToHexString(bean.getData());
                    }
                    
                    // Inside this labeled block, a plain break leaves the whole while loop and
                    // ends the download, while break handlePacket only skips to the
                    // missing-segment check. A continue jumps straight to the next poll.
                    handlePacket:
                    {
                        // 判断包类型
                        if (bean.getPackageType() == 1) {
                            // 头数据包
                            OfflineDataHeadBean headBean = unpackDataHead(bean.getData());
                            if (headBean == null) {
                                // This plain break ends run when the head bytes cannot be parsed;
                                // the finally block still logs the exit.
                                break;
                            }
                            MyLog.d("DIAG_SYNC", "DownLoadOfflineDataRunnable head packet status=" + headBean.getStatus() + " totalNum=" + headBean.getTotalNum() + " UID=\"" + headBean.getUID() + "\"");

                            // status 6 的头数据忽略
                            if (headBean.getStatus() == 6) {
                                // A status 6 head is not stored and changes no state; polling goes
                                // on as before.
                                break handlePacket;
                            }

                            // Each accepted head replaces the previous one, so status, totalNum
                            // and UID checks later in the loop all read the latest head.
                            offlineDataHead_long_pkg = headBean;
                            offlineDataHead_long_pkg.getTotalNum();
                            // Ensure isReceiveData is initialized
                            if (isReceiveData == null) {
                                // onStart fires only on this first allocation. A later head with
                                // another totalNum reallocates the array silently and loses the
                                // completion flags.
                                isReceiveData = new int[offlineDataHead_long_pkg.getTotalNum() + 1];
                                isReceiveData[0] = offlineDataHead_long_pkg.getTotalNum();
                                if (downLoadOfflineDataListener != null) {
                                    downLoadOfflineDataListener.onStart(offlineDataHead_long_pkg.getTotalNum());
                                }
                            } else if (isReceiveData.length != offlineDataHead_long_pkg.getTotalNum() + 1) {
                                // Recreate array if size changed
                                isReceiveData = new int[offlineDataHead_long_pkg.getTotalNum() + 1];
                                isReceiveData[0] = offlineDataHead_long_pkg.getTotalNum();
                            }

                            // Ensure packageInfoList is initialized
                            if (packageInfoList == null) {
                                // Sizing follows the same rule as the flag array; replacing it
                                // discards every stored package.
                                packageInfoList = new PackageInfo[offlineDataHead_long_pkg.getTotalNum()];
                            } else if (packageInfoList.length != offlineDataHead_long_pkg.getTotalNum()) {
                                // Recreate array if size changed
                                packageInfoList = new PackageInfo[offlineDataHead_long_pkg.getTotalNum()];
                            }
                            // The folder is chosen only once per run, on the first accepted head.
                            // If getExternalFilesDir returns null, the resulting exception is
                            // caught by the outer handler and reported as EVENT_9.
                            if (TextUtils.isEmpty(offlineDataFilePath)) {
                                offlineDataFilePath = context.getExternalFilesDir(null).getPath() + File.separator + "offlineData";
                                if (!new File(offlineDataFilePath).exists()) {
                                    new File(offlineDataFilePath).mkdir();
                                }
                                // One subfolder per UID. An existing one is emptied so files from
                                // an earlier download of the same UID do not mix with this one.
                                offlineDataFilePath = offlineDataFilePath + File.separator + offlineDataHead_long_pkg.getUID();
                                if (!new File(offlineDataFilePath).exists()) {
                                    new File(offlineDataFilePath) .mkdir();
                                } else {
                                    // 存在该UID文件夹，清空里面所有文件
                                    FileUtil.deleteDirectoryContents(new File(offlineDataFilePath));
                                }
                            }

                            // Status 0 from the device fails the download with EVENT_7 and ends
                            // the loop.
                            if (offlineDataHead_long_pkg.getStatus() == 0) {
                                if (null != downLoadOfflineDataListener)
                                {
                                    downLoadOfflineDataListener.onFailure(MergeDataEvent.EVENT_7);
                                }
                                break;

                            } else if (offlineDataHead_long_pkg.getStatus() == 1) {
                                // 数据压缩中
                                isCompressing = true;
                                // Restarting the timer on each compressing head means the 20 s
                                // first-transfer timeout counts from the latest status 1 head.
                                lastReceiveDataTime = System.currentTimeMillis();

                                // A compressing head must already announce at least one package;
                                // otherwise the download fails with EVENT_7.
                                if (offlineDataHead_long_pkg.getTotalNum() <= 0) {
                                    // 设备返回的数据包总包数无效
                                    if (null != downLoadOfflineDataListener)
                                    {
                                        downLoadOfflineDataListener.onFailure(MergeDataEvent.EVENT_7);
                                    }
                                    break;
                                }
                                // Skips the missing-segment check and the sleep; the next poll
                                // follows at once.
                                continue;

                            } else if (offlineDataHead_long_pkg.getStatus() == 2) {
                                // 压缩完成可以接收数据
                                if (isCompressing) {
                                    isCompressing = false;
                                }
                                
                                // The 20 s wait for the first segment counts from this status 2
                                // head; the empty-queue branch waits out that period while no
                                // segment has arrived.
                                lastReceiveDataTime = System.currentTimeMillis();
                                
                                isCompressing = false;
                                if (offlineDataHead_long_pkg.getTotalNum() == 0) {
                                    // 设备返回的数据包总包数为0
                                    if (null != downLoadOfflineDataListener)
                                    {
                                        // Zero packages after compression means nothing to
                                        // download, which is reported as a finish with a null
                                        // bean.
                                        downLoadOfflineDataListener.onFinish(null);
                                    }
                                    break;
                                    
                                } else {
                                    if (isReceiveData == null) {
                                        offlineDataHead_long_pkg.getTotalNum();
                                        offlineDataHead_long_pkg.getStatus();
                                        isReceiveData = new int[offlineDataHead_long_pkg.getTotalNum() + 1];
                                        isReceiveData[0] = offlineDataHead_long_pkg.getTotalNum(); // 表示包头总包数字段
                                    } else if (isReceiveData.length != offlineDataHead_long_pkg.getTotalNum() + 1) {
                                        isReceiveData = new int[offlineDataHead_long_pkg.getTotalNum() + 1];
                                        isReceiveData[0] = offlineDataHead_long_pkg.getTotalNum();
                                    }
                                    if (packageInfoList == null) {
                                        packageInfoList = new PackageInfo[offlineDataHead_long_pkg.getTotalNum()];
                                    } else if (packageInfoList.length != offlineDataHead_long_pkg.getTotalNum()) {
                                        packageInfoList = new PackageInfo[offlineDataHead_long_pkg.getTotalNum()];
                                    }
                                    // No segment has arrived yet, so the missing-segment check is
                                    // skipped and polling continues.
                                    continue;
                                }
                                
                            } else if (offlineDataHead_long_pkg.getStatus() == 3) {
                                // 设备传输数据包完成
                                AppSDK.getInstance().setPauseRealTimeEEG(true);
                                // Status 3 means the device finished sending. The current package
                                // is kept in its own slot and the missing-segment check runs in
                                // this same iteration. A total of 0 finishes with a null bean.
                                if (offlineDataHead_long_pkg.getTotalNum() > 0) {
                                    // Stores the current package in the slot given by its order
                                    // minus 1, as the timeout path does, so the native query sees
                                    // it. The missing-segment check then runs in this same pass.
                                    if (currentPackageInfo != null) packageInfoList[currentPackageInfo.packageOrder - 1] = currentPackageInfo;
                                    int firstReceived = firstReceivedPackageSegmentNum;
                                    int totalSegments = totalPackageNum;
                                    if (totalSegments > 0) {
                                        int progress = (totalSegments - firstReceived) * 100 / totalSegments;
                                    }
                                    checkMissingSegments = true;
                                } else {
                                    if (null != downLoadOfflineDataListener)
                                    {
                                        downLoadOfflineDataListener.onFinish(null);
                                    }
                                    break;
                                }
                            } else if (offlineDataHead_long_pkg.getStatus() == 4) {
                                // 数据丢弃下载
                                
                            } else if (offlineDataHead_long_pkg.getStatus() == 5) {
                                // 数据不存在
                                if (null != downLoadOfflineDataListener)
                                {
                                    // Status 5 fails the download with EVENT_12 and ends the loop.
                                    downLoadOfflineDataListener.onFailure(MergeDataEvent.EVENT_12);
                                }
                                break;
                            }
                            
                        } else if (bean.getPackageType() == 2) {
                            // 压缩数据包
                            try {
                                DeviceInfo deviceInfo = BleConnectSDK.getInstance().getDeviceInfo();
                                if (deviceInfo != null && deviceInfo.getType() != null) {
                                    EEGDataHelper.getDeviceTypeByDeviceName(deviceInfo.getType());
                                }
                            } catch (Exception e) {
                                // 获取设备类型失败不影响收包
                            }

                            // A segment that arrives before any head is dropped, but it still
                            // restarts the silence timer.
                            if (packageInfoList == null || packageInfoList.length == 0) {
                                lastReceiveDataTime = System.currentTimeMillis();
                                continue;
                            }
                            
                            // Retransmitted segments are handled here and new segments in the
                            // branch below; the phase is read from the field on each packet.
                            if (isBeingRetransmitted)
                            {
                                // ===== 重传恢复阶段 =====
                                CompressDataInfo compressDataInfo = unpackData(bean.getData());
                                // A retransmitted segment that cannot be parsed fails the download
                                // with EVENT_8.
                                if (compressDataInfo == null) {
                                    MyLog.e("DIAG_SYNC", "DownLoadOfflineDataRunnable retransmit unpackData null -> mergeFailure EVENT_8");
                                    if (null != downLoadOfflineDataListener) {
                                        downLoadOfflineDataListener.onFailure(MergeDataEvent.EVENT_8);
                                    }
                                    break;
                                } else {
                                    // 超出首传锁定范围的包直接跳过
                                    if (maxFirstTxPkg > 0 && compressDataInfo.getPackageOrder() > maxFirstTxPkg) {
                                        // Dropped packets still count as activity, so the 1 s
                                        // resend timer restarts.
                                        lastReceiveDataTime = System.currentTimeMillis();
                                        continue;
                                    }

                                    // Retransmission only fills packages that the first transfer
                                    // created. A segment for an empty slot or an out-of-range
                                    // order is dropped. For example, order 0 gives index -1 and is
                                    // rejected.
                                    int retransmitPkgIdx = compressDataInfo.getPackageOrder() - 1;
                                    if (retransmitPkgIdx < 0 || retransmitPkgIdx >= packageInfoList.length
                                            || packageInfoList[retransmitPkgIdx] == null
                                            || packageInfoList[retransmitPkgIdx].segmentData == null) {
                                        Log.w(TAG, "重传数据包封包序号无效：" + compressDataInfo.getPackageOrder());
                                        lastReceiveDataTime = System.currentTimeMillis();
                                        continue;
                                    }

                                    // 有效包重置重试计数
                                    timeoutF3ResendCount = 0;
                                    // Only a segment that passed the package checks clears the
                                    // resend counters.
                                    sameSegmentRetryCount = 0;

                                    // 更新接收计数
                                    secondReceivedPackageSegmentNum++;

                                    // 分包数量不一致时更新
                                    if (packageInfoList[compressDataInfo.getPackageOrder() - 1].segmentData.length != compressDataInfo.getPackageSegmentNum())
                                    {
                                        // When the device announces a different segment count, the
                                        // array is replaced only on segment 1, which discards that
                                        // package's stored data. Every mismatching packet adds the
                                        // new count to the expected total.
                                        if (compressDataInfo.getPackageSegmentOrder() == 1)
                                        {
                                            packageInfoList[compressDataInfo.getPackageOrder() - 1].segmentData = new SegmentData[compressDataInfo.getPackageSegmentNum()];
                                        }
                                        totalPackageNum += compressDataInfo.getPackageSegmentNum();
                                    }

                                    int retransmitSegIdx = compressDataInfo.getPackageSegmentOrder() - 1;
                                    // After any resize, the segment order must still fit the
                                    // array, otherwise the segment is dropped.
                                    if (retransmitSegIdx < 0 || retransmitSegIdx >= packageInfoList[retransmitPkgIdx].segmentData.length) {
                                        Log.w(TAG, "重传数据包分包序号无效：" + compressDataInfo.getPackageSegmentOrder());
                                        lastReceiveDataTime = System.currentTimeMillis();
                                        continue;
                                    }

                                    if (packageInfoList[compressDataInfo.getPackageOrder() - 1].segmentData[compressDataInfo.getPackageSegmentOrder() - 1] == null)
                                    {
                                        packageInfoList[compressDataInfo.getPackageOrder() - 1].segmentData[compressDataInfo.getPackageSegmentOrder() - 1] = new SegmentData();
                                    }

                                    // Overwrites any earlier copy of this segment, so the latest
                                    // retransmission wins.
                                    packageInfoList[compressDataInfo.getPackageOrder() - 1].segmentData[compressDataInfo.getPackageSegmentOrder() - 1].data = compressDataInfo.getPackageSegmentData();
                                    packageInfoList[compressDataInfo.getPackageOrder() - 1].segmentData[compressDataInfo.getPackageSegmentOrder() - 1].segmentOrder = compressDataInfo.getPackageSegmentOrder();

                                    // The native retransmission step is asked again after each
                                    // stored segment, and a true result ends the loop.
                                    if (startRetransmission()) {
                                        break; // 重传完成，跳出循环
                                    }
                                    // 更新进度（80-90%）
                                    int newProgress = 80 + 10 * secondReceivedPackageSegmentNum / (
                                        totalPackageNum - firstReceivedPackageSegmentNum
                                    );
                                    // For example, with 100 expected segments, 80 from the first
                                    // transfer and 10 retransmitted, the value is 80 + 10 * 10 /
                                    // 20 = 85; it is capped at 90.
                                    if (newProgress > 90) newProgress = 90;
                                    if (newProgress != 100) {
                                        // Only increases are kept, so the value reported in this
                                        // phase never goes backwards.
                                        if (newProgress > lastProgress) {
                                            lastProgress = newProgress;
                                        }
                                        // Logs only when the reported value changes.
                                        if (lastProgress != lastLogRetransmitProgress) {
                                            MyLog.d("DIAG_SYNC", "DownLoadOfflineDataRunnable retransmit onProgress " + lastLogRetransmitProgress + " -> " + lastProgress + " (received2nd=" + secondReceivedPackageSegmentNum + ", total=" + totalPackageNum + ", first=" + firstReceivedPackageSegmentNum + ")");
                                            lastLogRetransmitProgress = lastProgress;
                                        }
                                        if (null != downLoadOfflineDataListener) {
                                            downLoadOfflineDataListener.onProgress(lastProgress);
                                        }
                                    }
                                }
                                
                            } else {
                                // ===== 首传阶段 =====
                                isCompressing = false; // 清除压缩状态

                                CompressDataInfo compressDataInfo = unpackData(bean.getData());
                                // A first-transfer segment that cannot be parsed fails the
                                // download with EVENT_8.
                                if (compressDataInfo == null) {
                                    MyLog.e("DIAG_SYNC", "DownLoadOfflineDataRunnable firstTx unpackData null -> mergeFailure EVENT_8");
                                    if (null != downLoadOfflineDataListener) {
                                        downLoadOfflineDataListener.onFailure(MergeDataEvent.EVENT_8);
                                    }
                                    break;
                                } else {
                                    // 更新首传计数
                                    firstReceivedPackageSegmentNum++;

                                    // 新封包开始
                                    if (currentOrder != compressDataInfo.getPackageOrder()) {

                                        // A new package run starts whenever the order differs from
                                        // the previous segment's order, so segments are expected
                                        // to arrive grouped by package.
                                        int newPortOrder = compressDataInfo.getPackageOrder();
                                        // 限制不超过总包数
                                        if (offlineDataHead_long_pkg != null && newPortOrder > offlineDataHead_long_pkg.getTotalNum()) {
                                            // Orders above totalNum are filed into the last slot.
                                            // For example, order 25 with 20 packages goes to slot
                                            // 19, while the raw 25 is kept for detecting the next
                                            // change.
                                            newPortOrder = offlineDataHead_long_pkg.getTotalNum();
                                        }

                                        // Added once per package run, so a package that reappears
                                        // after another package adds its segment count again.
                                        totalPackageNum += compressDataInfo.packageSegmentNum;

                                        // 创建新包
                                        currentPackageInfo = new PackageInfo();
                                        currentPackageInfo.packageOrder = newPortOrder;
                                        currentPackageInfo.segmentData = new SegmentData[compressDataInfo.getPackageSegmentNum()];

                                        // 包列表管理
                                        if (newPortOrder - 1 >= 0 && newPortOrder - 1 < packageInfoList.length) {
                                            // An existing slot object is kept and becomes the
                                            // current package, so its earlier segments survive and
                                            // the freshly built object is dropped.
                                            if (packageInfoList[newPortOrder - 1] == null) {
                                                packageInfoList[newPortOrder - 1] = currentPackageInfo;
                                            } else {
                                                currentPackageInfo = packageInfoList[newPortOrder - 1];
                                            }
                                        }

                                        // 重置已压缩数据和分包计数（新包开始）
                                        compData = new byte[0];

                                        // Stores the raw order, not the clamped one, so run
                                        // changes are detected on what the device sends.
                                        currentOrder = compressDataInfo.getPackageOrder();
                                        realSegmentCount = 0;
                                    }

                                    // 包内数据累积计数
                                    realSegmentCount++;

                                    compressDataInfo.getPackageOrder();
                                    compressDataInfo.getPackageSegmentOrder();

                                    // ① 合并已收包数据到完整的已压缩数据中
                                    int oldCompDataLen = compData.length;
                                    compData = ByteUtil.byteMerger(compData, compressDataInfo.getPackageSegmentData());

                                    // 索引说明：compressDataInfo.getPackageSegmentOrder() 从1开始，应该对应数组索引 [0, n-1]
                                    int segmentIdx = compressDataInfo.getPackageSegmentOrder() - 1;  // 从硬件序转换为数组索引
                                    // Segment orders outside the array are not stored but still
                                    // count toward the received totals.
                                    if (segmentIdx >= 0 && segmentIdx < currentPackageInfo.segmentData.length)
                                    {
                                        // ② 创建分包对象（如果不存在）
                                        if (currentPackageInfo.segmentData[segmentIdx] == null)
                                        {
                                            currentPackageInfo.segmentData[segmentIdx] = new SegmentData();
                                        }

                                        // ③ 更新分包数据和标记 - 确保索引在有效范围内
                                        currentPackageInfo.segmentData[segmentIdx].segmentOrder = compressDataInfo.getPackageSegmentOrder();
                                        // A repeated segment order overwrites the earlier data.
                                        currentPackageInfo.segmentData[segmentIdx].data = compressDataInfo.getPackageSegmentData();

                                    }

                                    // ④ 完包检测：最后一段 && 收包数等于总段数
                                    if (compressDataInfo.getPackageSegmentNum() == compressDataInfo.getPackageSegmentOrder() &&
                                            realSegmentCount == compressDataInfo.getPackageSegmentNum())
                                    {
                                        // 更新包完整性标记
                                        int pkgIdx = compressDataInfo.getPackageOrder() - 1;
                                        // Reached only when this is the last segment and every
                                        // segment of the run was counted. For example, with 4
                                        // segments arriving 1, 2, 4, segment 4 sees a count of 3,
                                        // so the package is not marked finished.
                                        if (pkgIdx >= 0 && pkgIdx < packageInfoList.length && packageInfoList[pkgIdx] != null)
                                        {
                                            packageInfoList[pkgIdx].isFinish = true;
                                        }
                                        // 更新总体完整性标记
                                        if (offlineDataHead_long_pkg != null && isReceiveData.length > 0 && isReceiveData[0] == offlineDataHead_long_pkg.getTotalNum()
                                                && compressDataInfo.getPackageOrder() > 0 && compressDataInfo.getPackageOrder() < isReceiveData.length)
                                        {
                                            // The index-0 check makes sure the flag array was
                                            // built for the current head's totalNum before a
                                            // package flag is set.
                                            isReceiveData[compressDataInfo.getPackageOrder()] = 1;
                                        }

                                    }
                                }

                                // A head whose totalNum is 0 while segments are arriving fails the
                                // download with EVENT_3.
                                if (offlineDataHead_long_pkg.getTotalNum() == 0) {
                                    // 设备返回的数据包总包数为0
                                    MyLog.e("DIAG_SYNC", "DownLoadOfflineDataRunnable firstTx unexpected totalNum=0 mid-stream -> mergeFailure EVENT_3");
                                    if (null != downLoadOfflineDataListener)
                                    {
                                        downLoadOfflineDataListener.onFailure(MergeDataEvent.EVENT_3);
                                    }
                                    break;
                                } else {
                                    // 进度回调（10-80%）
                                    int currentPkgOrder = currentPackageInfo.packageOrder;
                                    // For example, package 7 of 20 gives 10 + 70 * 7 / 20 = 10 +
                                    // 24 = 34. The min keeps the result at or below 80.
                                    int newProgress = 10 + 70 * Math.min(currentPkgOrder, offlineDataHead_long_pkg.getTotalNum()) / offlineDataHead_long_pkg.getTotalNum();
                                    // 进度为100不回调，在保存文件后回调
                                    if (newProgress != 100) {
                                        // Logs only on change, but onProgress is still called for
                                        // every segment.
                                        if (newProgress != lastLogFirstTxProgress) {
                                            MyLog.d("DIAG_SYNC", "DownLoadOfflineDataRunnable firstTx onProgress " + lastLogFirstTxProgress + " -> " + newProgress + " (pkg " + currentPkgOrder + "/" + offlineDataHead_long_pkg.getTotalNum() + ")");
                                            lastLogFirstTxProgress = newProgress;
                                        }
                                        if (null != downLoadOfflineDataListener) {
                                            downLoadOfflineDataListener.onProgress(newProgress);
                                        }
                                    }
                                }
                            }

                            // 收到数据包后重置接收时间戳
                            lastReceiveDataTime = System.currentTimeMillis();
                        } else if (bean.getPackageType() == 3) {
                            // 应答数据包
                            ResDataInfo resDataInfo = unpackDataRes(bean.getData());
                            
                        }
                    }
                }

                // Set only by a status 3 head or by a first-transfer timeout with a current
                // package; both paths have a non-null head and package list.
                if (checkMissingSegments)
                {
                    // Any failure while reading the device type leaves it false, and the
                    // missing-segment check still runs.
                    boolean isType8Device = false;
                    try {
                        DeviceInfo deviceInfo = BleConnectSDK.getInstance().getDeviceInfo();
                        if (deviceInfo != null && deviceInfo.getType() != null) {
                            isType8Device = EEGDataHelper.getDeviceTypeByDeviceName(deviceInfo.getType()) == 8;
                        }
                    } catch (Exception e) {
                        // 获取设备类型失败时按非 8 类型设备处理
                    }
                    // 还有未下载的数据包则重传，否则解压
                    SegmentInfo stillMissing = queryNoDownloadSegmentInfo(packageInfoList);
                    // By operator precedence the && is evaluated before the conditionals, so any
                    // non-null result calls startRetransmission and a null result calls
                    // startDecompress. startDecompress always returns true, so decompression ends
                    // the loop, while retransmission ends it only when it returns true.
                    if (stillMissing != null && isType8Device ? startRetransmission()
                            : stillMissing != null ? startRetransmission() : startDecompress()) {
                        break;
                    }
                }

                // sleep 1ms，避免 CPU 占满
                try {
                    // The 1 ms sleep keeps the polling loop from spinning. An interrupt restores
                    // the flag and ends the loop without a listener callback.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // 恢复中断标志并退出
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Any exception thrown inside the loop is reported as EVENT_9, including one from a
            // native call or from a listener callback, since these run inside the try.
            MyLog.e("DIAG_SYNC", "DownLoadOfflineDataRunnable run exception -> mergeFailure EVENT_9: " + e.getMessage());
            Log.e(TAG, "离线数据下载线程异常退出：" + e.getMessage(), e);
            if (downLoadOfflineDataListener != null) {
                downLoadOfflineDataListener.onFailure(MergeDataEvent.EVENT_9);
            }
        } finally {
            MyLog.d("DIAG_SYNC", "DownLoadOfflineDataRunnable run exit (thread end)");
        }

    }

    /**
     * 停止当前线程
     */
    public void stopThread()
    {
        // Takes effect at the next loop check; the thread then exits without calling onFinish or
        // onFailure.
        isRunning = false;
    }

    /**
     * Latest accepted head (status other than 6); null until one arrives. The timeout, progress
     * and finish logic all read totalNum and status from it.
     */
    private OfflineDataHeadBean offlineDataHead_long_pkg = null;
    /**
     * 解包压缩数据
     */
    public CompressDataInfo unpackData(byte[] msg)
    {
        // Layout: bytes 2 and 3 give the package order through ByteUtil.byte2ToInt, byte 4 the
        // segment count, byte 5 the segment order, byte 6 the payload size, and bytes from 7
        // onward the payload. The 8-byte minimum guarantees at least one payload byte.
        if (msg == null || msg.length < 8)
        {
            return null;
        }
        try
        {
            String msgString = ByteUtil.byteArrayToHexString(msg);
            CompressDataInfo compressDataInfo = new CompressDataInfo();
            // 第 2-3 字节为封包序号
            compressDataInfo.setPackageOrder(ByteUtil.byte2ToInt(msg, 2));
            // The count, order and size bytes are read unsigned through the 0xff mask, so each is
            // in 0 to 255.
            compressDataInfo.setPackageSegmentNum(msg[4] & 0xff);
            compressDataInfo.setPackageSegmentOrder(msg[5] & 0xff);
            compressDataInfo.setPackageSegmentSize(msg[6] & 0xff);

            compressDataInfo.getPackageOrder();
            compressDataInfo.getPackageSegmentNum();
            compressDataInfo.getPackageSegmentOrder();
            compressDataInfo.getPackageSegmentSize();
            
            // 安全地复制数据，避免数组越界
            int expectedSize = compressDataInfo.getPackageSegmentSize();
            int actualSize = msg.length - 7;
            if (actualSize == expectedSize) {
                compressDataInfo.setPackageSegmentData(Arrays.copyOfRange(msg, 7, msg.length));
            } else {
                Log.w(TAG, "数据包长度不匹配，期望数据长度：" + expectedSize + "，实际数据长度：" + actualSize + "，原始数据：" + ByteUtil.byteArrayToHexString(msg));
                // 尝试使用实际数据
                if (actualSize > 0 && expectedSize > 0)
                {
                    // On a length mismatch, the shorter of the two lengths is kept. For example, a
                    // size byte of 100 with 90 message bytes copies 83 bytes, and with 120 message
                    // bytes it copies 100. A declared size of 0 returns null.
                    int copyLength = Math.min(actualSize, expectedSize);
                    compressDataInfo.setPackageSegmentData(Arrays.copyOfRange(msg, 7, 7 + copyLength));
                } else
                {
                    return null;
                }
            }
            return compressDataInfo;
        } catch (Exception e)
        {
            Log.e(TAG, "unpackData解析异常：" + e.getMessage() + "，数据：" + ByteUtil.byteArrayToHexString(msg), e);
            return null;
        }
    }
    
    /**
     * 解包头数据
     */
    public OfflineDataHeadBean unpackDataHead(byte[] msg)
    {
        // Needs at least 15 bytes. The status is byte 3, totalNum is bytes 8 and 9, srcDataSize is
        // byte 10, the EEG rate is bytes 11 and 12, and the IMU rate is byte 13. Single bytes are
        // read signed, so values above 127 become negative.
        if (msg == null || msg.length < 15)
        {
            return null;
        }
        try
        {
            String msgString = ByteUtil.byteArrayToHexString(msg);
            OfflineDataHeadBean offlineDataHeadBean = new OfflineDataHeadBean();
            offlineDataHeadBean.setStatus(msg[3]);
            Arrays.copyOfRange(msg, 4, 8);
            // The UID is taken from the constructor argument, not from the packet bytes.
            offlineDataHeadBean.setUID(currentUID);
            offlineDataHeadBean.setTotalNum(ByteUtil.byte2ToInt(msg, 8));
            offlineDataHeadBean.setSrcDataSize(msg[10]);
            offlineDataHeadBean.setEegSampling(ByteUtil.byte2ToInt(msg, 11));
            offlineDataHeadBean.setImuSampling(msg[13]);
            
            // 兼容处理：如果数据包长度足够，读取CompressingOrder字段
            if (msg.length >= 17)
            {
                // compressingOrder is read only from packets of at least 17 bytes and otherwise
                // stays 0.
                offlineDataHeadBean.setCompressingOrder(ByteUtil.byte2ToInt(msg, 14));
            }
            
            return offlineDataHeadBean;
        } catch (Exception e)
        {
            Log.e(TAG, "unpackDataHead解析异常：" + e.getMessage() + "，数据：" + ByteUtil.byteArrayToHexString(msg), e);
            return null;
        }
    }
    
    /**
     * 解包应答数据
     */
    public ResDataInfo unpackDataRes(byte[] msg)
    {
        // Needs at least 7 bytes: the status is byte 3, the package order bytes 4 and 5, and the
        // segment order byte 6, with single bytes read signed.
        if (msg == null || msg.length < 7)
        {
            return null;
        }
        try
        {
            String msgString = ByteUtil.byteArrayToHexString(msg);
            ResDataInfo resDataInfo = new ResDataInfo();
            resDataInfo.setStatus(msg[3]);
            resDataInfo.setPackageOrder(ByteUtil.byte2ToInt(msg, 4));
            resDataInfo.setSegmentOrder(msg[6]);
            return resDataInfo;
        } catch (Exception e)
        {
            Log.e(TAG, "unpackDataRes解析异常：" + e.getMessage() + "，数据：" + ByteUtil.byteArrayToHexString(msg), e);
            return null;
        }
    }
}

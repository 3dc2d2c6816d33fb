/*
 * Rebuilds an EDF recording by merging offline packets downloaded from a device with the seconds
 * already stored in the original EDF file. mergeData joins the numbered chunk files of a directory
 * into all_offline_data, finds the first 80 DD EE marker, and hands the stream to
 * writeOfflinePackage. That method splits the rest into one file per marker and records each
 * file's start time in a list of OfflineDataInfo. mergeData then walks that list on a seconds
 * cursor, copying EDF seconds into each gap and parsing 624-byte packets from each package, and
 * appends one text line per EDF second or per packet to the eeg, accel and gyros files. Those
 * files are read back in lockstep and packed five lines per record into a new _new.edf file, with
 * the original annotations copied after them.
 */
package valnotix.sdk.core.offlineDownload;

import android.util.Log;

import valnotix.sdk.core.AppSDK;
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
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 处理离线数据
 */
public class OfflineHandler {

    private String TAG = "OfflineHandler";

    /**
     * Set only by cancelMerge and checked between files, seconds and samples; nothing in this
     * class clears it, so after one cancel every later mergeData on this instance stops at its
     * first check.
     */
    private boolean isCancel = false;

    // 统计变量
    private int droppedPackagesByLength = 0;        // 因长度不符合要求被丢弃的数据包
    private int droppedPackagesByReadError = 0;     // 因读取不完整被丢弃的数据包
    private int droppedEegDataPoints = 0;           // 因数据包等其他原因丢失的eeg数据点
    /**
     * This is the counter that decides whether the erase command is sent at the end of mergeData;
     * it stays 0 unless at least one packet passed both the length check and the full read.
     */
    private int totalProcessedPackages = 0;         // 总共处理的数据包数量

    /**
     * Writes one package, starting right after an 80 DD EE marker, to its own file and recurses
     * for each further marker, so each package adds one level of nesting. The first 4 bytes after
     * a marker are the package's uid, turned into a start time that names the file and is stored
     * in packageInfoList.
     */
    private boolean writeOfflinePackage (FileInputStream fis, String baseDirPath, int offlinePackageOrder, List<OfflineDataInfo> packageInfoList,
                                         byte[] unPutUid) throws IOException {
        byte[] uid = new byte[4];

        // Leftovers come from the caller's buffer: their first 4 bytes are this package's uid, and
        // the rest is payload that the loop below writes first.
        if (unPutUid.length > 0) {
            System.arraycopy(unPutUid, 0, uid, 0, 4);
            unPutUid = Arrays.copyOfRange(unPutUid, 4, unPutUid.length);
        } else {
            int read = fis.read(uid);
            if (read != 4) {
                // With fewer than 4 uid bytes left in the stream, no file or list entry is made
                // for this marker.
                return true;
            }
        }

        String hexPrint = ByteUtil.byteArrayToHexString(uid);
        Date dateUid = ByteUtil.convertToDate(uid);

        String formatPacketDate = TimeUtil.formatTime(dateUid);

        // For order 3 and a formatted time T, the file is baseDirPath/offlinePackage3_T.
        File outputFile = new File(baseDirPath + File.separator + "offlinePackage" + offlinePackageOrder + "_" + formatPacketDate);

        byte[] buffer = new byte[1024];
        int bytesRead;
        OfflineDataInfo offlineDataInfo = new OfflineDataInfo();
        offlineDataInfo.setOrder(offlinePackageOrder);
        offlineDataInfo.setUid(formatPacketDate);
        offlineDataInfo.setFilePath(outputFile.getAbsolutePath());

        // The entry is added before any payload is written, so the list follows marker order and
        // holds an entry even for a package with no payload bytes.
        packageInfoList.add(offlineDataInfo);

        Log.e(TAG, "找到离线包 " + offlinePackageOrder + ",  uid " + formatPacketDate);

        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            // The condition keeps looping after the end of the stream while leftover bytes are
            // still unwritten, so a held-back tail or payload carried in from a marker is not
            // lost.
            while ((bytesRead = fis.read(buffer)) != -1 || unPutUid.length > 0) {
                boolean atEnd = bytesRead == -1;
                // Leftover bytes (payload after the previous marker, or the tail held back from the
                // last chunk) go in front of the next chunk.
                // bytesRead grows by their size: 2 leftover bytes and 1024 read give 1026 bytes to
                // write.
                if (unPutUid.length > 0) {
                    buffer = ByteUtil.byteMerger(unPutUid, buffer);
                    bytesRead = Math.max(bytesRead, 0) + unPutUid.length;
                    unPutUid = new byte[0];
                }

                // The marker is searched for only after leftovers are merged in, so a marker split
                // across two reads is still found.
                int idx = findSequence(buffer);
                if (idx == -1) {
                    Log.e(TAG, "没有找到包头就认为是数据部分，直接写入文件");

                    // 转换数据为hex字符串并打印
                    byte[] dataToWrite = Arrays.copyOf(buffer, bytesRead);
                    String hexData = ByteUtil.byteArrayToHexString(dataToWrite);
                    Log.e(TAG, "写入数据Hex内容(长度=" + bytesRead + "): " + hexData);

                    // The last 2 bytes may start a marker that ends in the next chunk, so they are
                    // held back until the stream ends.
                    int keep = atEnd ? 0 : Math.min(2, bytesRead);
                    // At end of stream keep is 0 and everything is written; otherwise, for 1024
                    // bytes, 1022 are written and 2 are carried into the next pass.
                    fos.write(buffer, 0, bytesRead - keep);
                    unPutUid = Arrays.copyOfRange(buffer, bytesRead - keep, bytesRead);
                } else {
                    // Bytes before the marker are the end of this package's payload.
                    fos.write(buffer, 0, idx);

                    // The marker ends at or past the last valid byte, so the next package's uid
                    // must come from the stream.
                    if (idx + 3 >= bytesRead) {
                        Log.e(TAG, "80DDEE包头在最末尾");

                        byte[] unReadUid = new byte[4];
                        // If the stream ends before 4 uid bytes, this package ends here and no
                        // file is made for the last marker.
                        if (fis.read(unReadUid) != 4) {
                            break;
                        }

                        offlinePackageOrder ++;
                        // The nested call reads the stream to its end, so this loop ends after it
                        // and this file closes.
                        writeOfflinePackage(fis, baseDirPath, offlinePackageOrder, packageInfoList, unReadUid);
                    } else {
                        Log.e(TAG, "80DDEE包头不在最末尾");

                        // Everything after the 3 marker bytes goes to the next package; with the
                        // marker at 100 of 1024 bytes, 921 bytes remain, 4 of them the uid and 917
                        // the start of its payload.
                        unPutUid = Arrays.copyOfRange(buffer, idx + 3, bytesRead);
                        if (unPutUid.length >= 4) {
                            Log.e(TAG, "包头后面有uid");

                            offlinePackageOrder ++;

                            Log.e(TAG, "找到离线包 80DDEE包头不在最末尾" + offlinePackageOrder + ",  uid " + formatPacketDate);

                            writeOfflinePackage(fis, baseDirPath, offlinePackageOrder, packageInfoList, unPutUid);
                        } else {
                            Log.e(TAG, "如果包头后面不够uid");

                            // With only 2 bytes after the marker, 2 more are read so the nested
                            // call gets a full 4-byte uid.
                            byte[] temp = new byte[4 - unPutUid.length];

                            if (fis.read(temp) != temp.length) {
                                break;
                            }

                            unPutUid = ByteUtil.byteMerger(unPutUid, temp);
                            offlinePackageOrder ++;

                            writeOfflinePackage(fis, baseDirPath, offlinePackageOrder, packageInfoList, unPutUid);
                        }
                    }
                    // After any marker, this call's file is complete because the nested call has
                    // consumed the rest of the stream.
                    break;
                }

                // 清空缓冲区
                Arrays.fill(buffer, (byte) 0);
            }
        }

        // Every path returns true, so the caller's scan ends after its first marker.
        return true;
    }

    /**
     * 融合离线和在线数据，并保存为一个edf文件
     * @param offlineFileBean   离线数据文件信息（其路径里面包含离线文件列表和离线包数据文件）
     * @param listener         融合情况监听
     * @param originEdfFilePath   离线数据融合前的edf文件所在路径
     *
     */
    public void mergeData (final DownLoadOfflineDataRunnable.OfflineFileBean offlineFileBean, final DataMergeListener listener,  final String originEdfFilePath) {
        // 重置统计变量
        droppedPackagesByLength = 0;
        droppedPackagesByReadError = 0;
        droppedEegDataPoints = 0;
        totalProcessedPackages = 0;
        // The directory holds the numbered chunk files, and every file this method makes goes into
        // it.
        String offlineFileDir = offlineFileBean.getFilePath();
        // 创建一个列表来存储所有数据文件
        List<File> dataFiles = new ArrayList<File>();

        File dir = new File(offlineFileDir);
        // 获取目录中的所有文件和目录
        File[] files = dir.listFiles();

        // 检查目录是否存在并且是一个有效的目录
        if(files != null) {
            // 遍历目录中的所有文件和目录
            for(File file : files) {
                if (isCancel) {
                    return;
                }

                // 检查是否为文件并且文件名符合正则表达式
                if(file.isFile() && file.getName().matches("^\\d+$")) {
                    // 将文件添加到列表中
                    dataFiles.add(file);
                    Log.e(TAG, "mergeData: 添加数据文件 " + file.getPath());
                }
            }
            // 对文件列表按照文件名中的数字进行排序，确保数据合并的顺序
            Collections.sort(dataFiles, (file1, file2) -> {
                // Names are compared as numbers so that, for example, 2 comes before 10, where
                // string order would put 10 first.
                try {
                    String name1 = file1.getName();
                    String name2 = file2.getName();
                    // 直接按照整数比较方式排序
                    return Integer.compare(Integer.parseInt(name1), Integer.parseInt(name2));
                } catch (Exception e) {
                    // 解析失败时回退到默认比较方式
                    Log.w(TAG, "排序时解析文件名失败: " + file1.getName() + " vs " + file2.getName(), e);
                    // Parsing fails for an all-digit name too large for an int; such pairs fall
                    // back to string order.
                    return file1.getName().compareTo(file2.getName());
                }
            });

            // 指定输出文件
            File outputFile = new File(dir, "all_offline_data");
            // 创建输出流用于写入合并后的数据
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                // 遍历所有数据文件
                for(File filePath : dataFiles) {

                    // Cancelling here returns without the failure callback and without resuming
                    // real-time EEG.
                    if (isCancel) {
                        return;
                    }

                    Log.e(TAG, "mergeData: filePath 后= " + filePath.getPath());
                    // 创建输入流用于读取数据文件
                    try (FileInputStream fis = new FileInputStream(filePath)) {
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        // 将数据文件中的数据读取并写入输出文件
                        while ((bytesRead = fis.read(buffer)) != -1) {
                            // Chunks are appended raw in sorted order, so a marker split across
                            // two chunk files is joined again in all_offline_data.
                            fos.write(buffer, 0, bytesRead);
                        }
                    }
                }
                Log.e(TAG,"合并完成，数据已写入 " + outputFile.getAbsolutePath());

            } catch(IOException e) {
                e.printStackTrace();
                if (listener != null) {
                    // A write or read failure ends the merge before the EDF file is opened.
                    listener.mergeFailure(MergeDataEvent.EVENT_11);
                }
                return;
            }
        } else {
            // With no directory listing the merge still goes on; opening all_offline_data then
            // fails in both catch blocks below, offlineDataInfos stays empty, and the new EDF is
            // built from the original's own seconds.
            System.out.println("目录不存在或不是一个有效的目录");
        }

        if (listener != null) {
            listener.mergeProgress(95);
            Log.e(TAG, "mergeProgress 95");
        }

        File offlineDataFile = new File(dir, "all_offline_data");  // 查询离线文件

        Log.e(TAG, "离线包数据总大小 " + offlineDataFile.length());

        // 存储读取到的数据信息
        List<OfflineDataInfo> offlineDataInfos = new ArrayList<>();

        // 读取离线数据包数据

        try (FileInputStream fis = new FileInputStream(offlineDataFile)) {
            // For an empty file the buffer has length 0, read returns 0, and nothing is logged.
            byte[] buffer = new byte[Math.min(100, (int) offlineDataFile.length())];
            int bytesRead = fis.read(buffer);
            
            if (bytesRead > 0) {
                String previewHex = ByteUtil.byteArrayToHexString(Arrays.copyOf(buffer, bytesRead));
                Log.e(TAG, "all_offline_data 文件前 " + bytesRead + " 字节(Hex): " + previewHex);
            }
        } catch (IOException e) {
            Log.e(TAG, "读取预览数据失败", e);
        }

        // 读取离线数据包头，并且切割离线包

        try (FileInputStream fis = new FileInputStream(offlineDataFile)) {
            int byteVal;
            long bytesProcessed = 0;
            // A small state machine over single bytes: 0x80 moves to 1, then 0xdd to 2, then 0xee
            // completes the marker. On a mismatch it restarts at 1 if the byte is 0x80, so 80 80
            // DD EE is still found.
            int matchIndex = 0; // 匹配索引，用于跟踪当前匹配到的序列部分
            int offlinePackageOrder = 0;
            
            // 读取文件并查找特定序列: 0x80 -> 0xdd -> 0xee
            while ((byteVal = fis.read()) != -1) {
                bytesProcessed++;
                int currentByte = byteVal & 0xFF;
                
                // 记录前10个字节用于调试
                if (bytesProcessed <= 10) {
                    String.format("%02x", currentByte);
                }
                
                // 检查是否匹配序列
                if (matchIndex == 0 && currentByte == 0x80) {
                    matchIndex = 1;
                } else if (matchIndex == 1 && currentByte == 0xdd) {
                    matchIndex = 2;
                } else if (matchIndex == 2 && currentByte == 0xee) {
                    offlinePackageOrder ++;
                    // 找到了完整序列 0x80 0xdd 0xee
                    Log.e(TAG, "找到离线包头 80DDEE，离线包序号 " + offlinePackageOrder + ", 位置=" + (bytesProcessed - 2));

                    // 调用writeOfflinePackage进行处理
                    try {
                        byte[] emptyArray = new byte[0]; // 用于传递空数组给writeOfflinePackage
                        // The stream now sits just after the marker, which is where
                        // writeOfflinePackage expects to read the uid.
                        boolean success = writeOfflinePackage(fis, offlineFileDir, offlinePackageOrder, offlineDataInfos, emptyArray);
                        if (success) {
                            // Only when writeOfflinePackage throws does scanning resume here, and
                            // the order is incremented again for the next marker found.
                            break;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "writeOfflinePackage异常", e);
                        e.printStackTrace();
                    }
                    
                    // 未成功处理时重置匹配索引，继续扫描
                    matchIndex = 0;
                } else {
                    // 记录额外信息，用于调试
                    if (matchIndex > 0 && bytesProcessed <= 20) {
                        String.format("%02x", currentByte);
                    }

                    // 重置匹配索引 (如果当前字节不符合期望的序列)
                    matchIndex = currentByte == 0x80 ? 1 : 0;
                }
            }
            
            Log.e(TAG, "扫描完成: 总扫描字节数=" + bytesProcessed + ", 文件总大小=" + offlineDataFile.length() + ", 找到离线包数=" + offlinePackageOrder);
            // When a marker is found, bytesProcessed counts only the bytes up to it, because the
            // rest of the file is read by writeOfflinePackage.
            if (bytesProcessed != offlineDataFile.length()) {
                Log.w(TAG, "警告: 扫描字节数与文件大小不一致！");
            }
            if (offlinePackageOrder == 0 && bytesProcessed > 0) {
                Log.w(TAG, "警告: 扫描了 " + bytesProcessed + " 字节但未找到任何 80 DD EE 包头！");
            }
        } catch (IOException e) {
            Log.e(TAG, "读取 all_offline_data 文件异常", e);
            e.printStackTrace();
        }


        if (listener != null) {
            listener.mergeProgress(96);
            Log.e(TAG, "mergeProgress 96");
        }
        
        // ============================ EDF数据处理开始 ============================
        // 读取EDF文件并处理时间轴
        ReadEDFFile edfFile = new ReadEDFFile();
        // A negative result means the original EDF could not be opened; the package files already
        // written stay on disk.
        if (edfFile.openEdfFile(originEdfFilePath) < 0) {
            // 文件不存在或打开失败
            if (listener != null) {
                listener.mergeFailure(MergeDataEvent.EVENT_11);
            }
            return;
        }
        
        String edfStartTime = edfFile.getStartTime();

        // 先处理在线数据
        int second = 0;
        
        // second is the cursor in seconds from the EDF start; every copied EDF second and every
        // parsed packet moves it forward, and each package's gap is measured from it.
        for (int pointer = 0;pointer < offlineDataInfos.size();pointer ++) {

            if (isCancel) {
                closeEdfAndResume(edfFile, null);
                return;
            }

            OfflineDataInfo offlineFile = offlineDataInfos.get(pointer);

            // 当前位置到离线数据起始时间之间的时间跨度（秒）
            int timeInterval = TimeUtil.getSecondTimeInterval(TimeUtil.addSecondByStartTimeAll(edfStartTime, second), offlineFile.getUid());

            Log.e(TAG, "合并在线数据， 起始时间戳 " + second +   ", 长度 " + timeInterval + "秒");
            // Copies the EDF seconds that fall before this package; with second 0 and timeInterval
            // 120, seconds 0 to 119 are copied and the cursor then moves to 120.
            for (int dataCount = second; dataCount < second + timeInterval; dataCount ++) {
                if (isCancel) {
                    closeEdfAndResume(edfFile, null);
                    return;
                }

                // Each call asks for one second of a signal: 250 values from signal 0 and 30 each
                // from signals 1 and 2.
                double[] resultEeg = edfFile.readDataByPage(0,250, dataCount, 250);
                double[] accelData = edfFile.readDataByPage(1,30, dataCount, 30);
                double[] gyrosData = edfFile.readDataByPage(2,30, dataCount, 30);

                // Breaking leaves the rest of the gap unfilled, so second advances below only by
                // the seconds written.
                if (resultEeg == null || accelData == null || gyrosData == null) {
                    Log.e(TAG, "edf文件读取不到数据, 时间戳在 " + dataCount);

                    // 提前退出循环
                    timeInterval = dataCount - second;
                    break;
                }

                for (int i = 0;i < accelData.length;i ++) {
                    if (isCancel) {
                        closeEdfAndResume(edfFile, null);
                        return;
                    }
                    accelData[i] = (double) accelData[i] / (1000);  // 除1000变为g值
                }

                if (true) {
                    // Each pass appends one line per signal, so line n of the three files
                    // describes the same second.
                    FileUtil.writeContentToFile(offlineFileDir + File.separator + "eeg", ByteUtil.doubleArrayToString(resultEeg));
                    FileUtil.writeContentToFile(offlineFileDir + File.separator + "accel", ByteUtil.doubleArrayToString(accelData));
                    FileUtil.writeContentToFile(offlineFileDir + File.separator + "gyros", ByteUtil.doubleArrayToString(gyrosData));
                }
            }
            // If the package starts before the cursor, timeInterval is negative, nothing is
            // copied, and the cursor moves back by that amount.
            second += timeInterval;

            // 获取当前离线数据包，并解析它
            File packageFile = new File(offlineFile.getFilePath());
            
            // 添加文件读取统计信息
            long fileSize = packageFile.length();
            Log.e(TAG, "离线包文件总大小: " + fileSize + " 字节");
            
            // A package file is a run of packets: byte 122, byte 1, the EEG length's low byte, the
            // IMU length, then the EEG and IMU bytes. Any byte that does not start such a header
            // is skipped.
            try (FileInputStream packageFis = new FileInputStream(packageFile)) {
                // 包头: EEG长度高位字节 + EEG长度低位字节 + IMU长度
                byte[] header = new byte[3];
                int byteVal = 0;
                int droppedByReadErrorInPackage = 0;   // 当前离线包因读取不完整丢弃的数据包
                int droppedByLengthInPackage = 0;      // 当前离线包因长度不符合丢弃的数据包
                int processedPackagesInFile = 0;       // 当前离线包成功处理的数据包

                // byteVal is -1 only after a read that hits the end of the stream, which ends this
                // loop.
                while (byteVal != -1) {
                    // 读取单个字节检查
                    byteVal = packageFis.read();

                    // 检查是否是起始标记 122
                    if (byteVal == 122) {
                        // 读取下一个字节
                        byteVal = packageFis.read();

                        // 检查是否是EEG长度的高位字节 1
                        if (byteVal == 1) {
                            // The byte 1 just read is the high byte of the EEG length, so it
                            // becomes the first of the 3 header bytes.
                            header[0] = (byte) byteVal;
                            int headerLen = packageFis.read(header, 1, 2);
                            // Copying the count into byteVal lets a -1 at end of stream end the
                            // outer loop.
                            byteVal = headerLen;
                            if (headerLen != 2) {
                                continue;
                            }

                            // 提取EEG数据长度
                            int eegLength = ByteUtil.byte2ToInt(header, 0);
                            // The length is a signed byte, so values above 127 read as negative
                            // and fail the check below.
                            byte imuLength = header[2]; // 最后一个字节

                            // Only packets with 500 EEG bytes (0x01F4, matching the high byte 1)
                            // and 120 IMU bytes are kept, so every kept packet is 4 + 500 + 120 =
                            // 624 bytes.
                            if (eegLength != 500 || imuLength != 120) {
                                droppedPackagesByLength++;
                                droppedByLengthInPackage++;
                                droppedEegDataPoints += eegLength / 2;  // eeg数据占2字节，所以除以2得到数据点数量
                                Log.e(TAG, "丢弃数据包 - 长度不符合: eegLength=" + eegLength + ", imuLength=" + imuLength + 
                                      ", 离线包序号=" + offlineFile.getOrder() + ", 丢弃EEG数据点=" + (eegLength / 2) + 
                                      ", 当前离线包累计丢弃=" + droppedByLengthInPackage + ", 总累计丢弃=" + droppedPackagesByLength);
                                // The rejected packet's body is not skipped, so the scan goes on
                                // right after its header and searches those bytes for the next
                                // 122, 1 start.
                                continue;
                            }

                            byte[] eegBytes = new byte[eegLength];
                            byte[] accelGyroscope = new byte[imuLength];

                            // 读取EEG数据和IMU数据
                            int eegByteLen = packageFis.read(eegBytes);
                            int accelGyroscopeByteLen = packageFis.read(accelGyroscope);

                            // 读取数据是否读取完全
                            if (eegByteLen != eegLength || accelGyroscopeByteLen != imuLength) {
                                droppedPackagesByReadError++;
                                droppedByReadErrorInPackage++;
                                droppedEegDataPoints += eegLength / 2;  // eeg数据占2字节，所以除以2得到数据点数量
                                Log.e(TAG, "丢弃数据包 - 读取不完整: 期望eeg长度=" + eegLength + ", 实际读取=" + eegByteLen + 
                                      ", 期望imu长度=" + imuLength + ", 实际读取=" + accelGyroscopeByteLen + 
                                      ", 离线包序号=" + offlineFile.getOrder() + ", 丢弃EEG数据点=" + (eegLength / 2) + 
                                      ", 当前离线包累计丢弃=" + droppedByReadErrorInPackage + ", 总累计丢弃=" + droppedPackagesByReadError);
                                continue;
                            }

                            // 将完整数据包以十六进制写入调试文件
                            try {
                                // 包头(4字节) + EEG数据 + IMU数据
                                byte[] fullPacket = new byte[eegLength + 4 + imuLength];
                                // Rebuilds the 4 header bytes from the parsed values so the debug
                                // line holds the whole 624-byte packet.
                                fullPacket[0] = 122;
                                fullPacket[1] = 1;
                                fullPacket[2] = header[1];
                                fullPacket[3] = header[2];
                                System.arraycopy(eegBytes, 0, fullPacket, 4, eegLength);
                                System.arraycopy(accelGyroscope, 0, fullPacket, 4 + eegLength, imuLength);
                                String hexPacket = ByteUtil.byteArrayToHexString(fullPacket);
                                FileUtil.writeContentToFile(offlineFileDir + File.separator + "offline_debug_packets.txt",
                                        "pkg#" + (processedPackagesInFile + 1) + ":" + hexPacket + "\n");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // 转换imu数据
                            byte[] singleFrameAccel = IMUDataHelper.getAccelBytes(accelGyroscope);
                            byte[] singleFrmGyros = IMUDataHelper.getGyrosBytes(accelGyroscope);
                            // The EEG bytes are parsed into floats and the IMU block is split into
                            // separate accelerometer and gyroscope bytes before parsing.
                            float[] resultEEg = IMUDataHelper.accelByteToFloatArray(eegBytes);
                            float[] accelData = IMUDataHelper.imuByteToFloatArray(singleFrameAccel, 7, 1);
                            float[] parsedGyros = IMUDataHelper.imuByteToFloatArray(singleFrmGyros, 7, 2);

                            // 离线包中离线数据实际包含的秒数
                            int offlineDataFileSecondLen = resultEEg.length / 250;

                            // The cursor moves by whole seconds of EEG: 250 parsed values give 1
                            // second, and fewer than 250 give 0.
                            second += offlineDataFileSecondLen;

                            if (true) {
                                FileUtil.writeContentToFile(offlineFileDir + File.separator + "eeg", ByteUtil.floatArrayToString(resultEEg));
                                FileUtil.writeContentToFile(offlineFileDir + File.separator + "accel", ByteUtil.floatArrayToString(accelData));
                                FileUtil.writeContentToFile(offlineFileDir + File.separator + "gyros", ByteUtil.floatArrayToString(parsedGyros));
                            }

                            // 统计成功读取的数据包数量
                            totalProcessedPackages++;
                            // Used only for the byte statistics below; totalProcessedPackages
                            // tracks the same count across all packages.
                            processedPackagesInFile++;
                        }
                    }
                }

                // 计算已处理的数据包总大小 (每个包624字节)
                long totalProcessedBytes = processedPackagesInFile * 624;
                // Assumes every processed packet was 624 bytes: 10 packets in a 7000-byte file
                // leave 7000 - 6240 = 760 bytes counted as unprocessed.
                long unprocessedBytes = fileSize - totalProcessedBytes;

                Log.e(TAG, "========== 文件读取统计 ==========");
                Log.e(TAG, "文件总大小: " + fileSize + " 字节");
                Log.e(TAG, "已处理数据包字节数: " + totalProcessedBytes + " 字节 ("
                       + processedPackagesInFile + " 个包 × 624 字节)");
                Log.e(TAG, "未处理/未识别的字节数: " + unprocessedBytes + " 字节");
                // For an empty package file both values are 0, and the percentage logs as NaN.
                Log.e(TAG, "未处理数据占比: " + String.format("%.2f", (unprocessedBytes * 100.0 / fileSize)) + "%");

                // 也可以用数据包数量估算未处理数据
                if (unprocessedBytes > 0) {
                    // 760 unprocessed bytes give 760 / 624 = 1 packet by integer division.
                    int estimatedPackages = (int)(unprocessedBytes / 624); // 每个包大约624字节
                    Log.e(TAG, "估算未处理数据可能包含约 " + estimatedPackages + " 个数据包 (约 " + estimatedPackages + " 秒)");
                }

                Log.e(TAG, "====================================");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // The merged length follows the cursor, so offline packets define the timeline wherever
        // they exist.
        long totalTime = second;  // 以离线数据的时间为准

        Log.e(TAG, "离线数据合并成功，总离线时长 " + totalTime + " 秒");

        // 处理在没有离线数据，但是有edf文件时间轴在这一段时间
        long edfRecordLen = edfFile.getRecordNum() * 5L;
        // Each EDF record is taken as 5 seconds: 100 records give 500 seconds, and with the cursor
        // at 430, seconds 430 to 499 are copied.
        if (edfRecordLen > totalTime) {
            // Starts at the cursor, so EDF seconds already covered by offline packets are not
            // copied twice.
            for (int dataCount = second; dataCount < edfRecordLen; dataCount ++) {
                if (isCancel) {
                    closeEdfAndResume(edfFile, null);
                    return;
                }

                double[] resultEeg = edfFile.readDataByPage(0,250, dataCount, 250);
                double[] accelData = edfFile.readDataByPage(1,30,dataCount, 30);
                double[] gyrosData = edfFile.readDataByPage(2, 30,dataCount, 30);

                // Reaching the end of readable EDF data ends the copy, and the merge continues
                // with what was written.
                if (resultEeg == null || accelData == null || gyrosData == null) {
                    Log.e(TAG, "edf文件读取不到数据, 时间戳在 " + dataCount);
                    // 提前退出循环
                    break;
                }

                for (int i = 0;i < accelData.length;i ++) {
                    if (isCancel) {
                        closeEdfAndResume(edfFile, null);
                        return;
                    }
                    accelData[i] = accelData[i] / 1000;
                }

                // 以离线数据为主，需要补足在线数据的时长
                if (true) {
                    FileUtil.writeContentToFile(offlineFileDir + File.separator + "eeg", ByteUtil.doubleArrayToString(resultEeg));
                    FileUtil.writeContentToFile(offlineFileDir + File.separator + "accel", ByteUtil.doubleArrayToString(accelData));
                    FileUtil.writeContentToFile(offlineFileDir + File.separator + "gyros", ByteUtil.doubleArrayToString(gyrosData));
                }
            }
        }

        if (listener != null) {
            listener.mergeProgress(97);
        }



        // 合成新的edf文件，并使用合并后的数据进行覆盖
        WriteEDFFile writeEDFFile = new WriteEDFFile();
        // String.replace changes every ".edf" in the path, so a.edf becomes a_new.edf; a path
        // without ".edf" gives back the original path.
        String newFilePath = originEdfFilePath.replace(".edf", "_new.edf");

        // Signal count, sample rates, labels, patient fields and start time are all copied from
        // the original file.
        writeEDFFile.writeFileHeader(newFilePath, edfFile.getNumberOfSignals(),
                edfFile.getSf(),
                edfFile.getLabels(), 
                edfFile.getName(), 
                edfFile.getBirthday(), 
                edfFile.getSex(), 
                edfFile.getEquipment(), 
                edfFile.getStartTimeLong()
        );

        // 设置标注总长度
        writeEDFFile.setAnnotationNumber(edfFile.getAnnotationNumber());


        if (true) {
            // The caches collect one line per signal until five are held, and are then written as
            // one record.
            int timePointer = 0;
            double[] eegCache = new double[0];  // 缓存值
            double[] accelCache = new double[0];  // 缓存值
            double[] gyrosCache = new double[0];  // 缓存值
            int secondCount = 0;
            try (BufferedReader eegReader = new BufferedReader(new FileReader(offlineFileDir + File.separator + "eeg"));
                 BufferedReader accelReader = new BufferedReader(new FileReader(offlineFileDir + File.separator + "accel"));
                 BufferedReader gyrosReader = new BufferedReader(new FileReader(offlineFileDir + File.separator + "gyros"))) {

                short[] originData;

                String eegLine, accelLine, gyrosLine;
                
                // 逐行读取EEG、加速度和陀螺仪数据
                while (true) {
                    // The three files are read in lockstep, and reading stops as soon as any one
                    // runs out, so the shortest file sets how many seconds are written.
                    eegLine = eegReader.readLine();
                    if (eegLine == null) break;
                    
                    accelLine = accelReader.readLine();
                    if (accelLine == null) break;
                    
                    gyrosLine = gyrosReader.readLine();
                    if (gyrosLine == null) break;
                    
                    // 解析EEG、加速度和陀螺仪数据
                    double[] eegData = ByteUtil.parseStringToDoubleArray(eegLine, false);
                    // Lines are appended in file order, so the cache holds seconds in time order
                    // within a record.
                    eegCache = ByteUtil.doubleMerger(eegCache, eegData);
                    
                    double[] accelData = ByteUtil.parseStringToDoubleArray(accelLine, true);
                    accelCache = ByteUtil.doubleMerger(accelCache, accelData);
                    
                    double[] gyrosData = ByteUtil.parseStringToDoubleArray(gyrosLine, false);
                    gyrosCache = ByteUtil.doubleMerger(gyrosCache, gyrosData);
                    
                    // 调试输出EEG数据
                    if (secondCount < 5 || secondCount % 50 == 0) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < Math.min(20, eegData.length); i++) {
                            sb.append(String.format("%.2f ", eegData[i]));
                        }
                    }

                    // Only complete groups of five lines become records; with 12 lines, 2 records
                    // are written and the last 2 lines stay in the caches unwritten.
                    secondCount += 1;


                    // 每秒钟一组数据, 每隔5s写入edf
                    if (secondCount % 5 == 0) {
                        // The record is laid out as all EEG values for five seconds, then all
                        // accelerometer values, then all gyroscope values.
                        double[] allData = ByteUtil.doubleMerger(ByteUtil.doubleMerger(eegCache, accelCache), gyrosCache);
                        
                        int totalSamples = allData.length;

                        originData = new short[totalSamples];
                        for (int i = 0;i < totalSamples;i ++) {
                            if (isCancel) {
                                closeEdfAndResume(edfFile, writeEDFFile);
                                return;
                            }
                            // Truncates toward zero and keeps the low 16 bits: 70000.9 becomes
                            // 70000 & 0xFFFF = 4464, and -3.7 becomes -3, stored as 0xFFFD.
                            originData[i] = (short) ((int) allData[i] & 0xFFFF);
                        }
                        
                        // 编码写入原始数据
                        writeEDFFile.writeDataNoSync(originData);

                        // 第一个记录及每100个记录生成一次调试信息
                        if (++timePointer == 1 || timePointer % 100 == 0) {
                            int eegLen = eegCache.length;
                            int accelLen = accelCache.length;
                            int gyrosLen = gyrosCache.length;

                            if (eegCache.length > 0) {
                                // 输出数据摘要而非全部内容，避免日志过大
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < Math.min(20, eegCache.length); i++) {
                                    sb.append(String.format("%.2f ", eegCache[i]));
                                }
                            }

                            if (totalSamples > 0) {
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < Math.min(10, totalSamples); i++) {
                                    sb.append(String.format("%04x ", originData[i] & 0xFFFF));
                                }
                            }
                        }
                        
                        // Clearing here makes the next record start empty; without it, each record
                        // would also hold every earlier second.
                        eegCache = new double[0];
                        accelCache = new double[0];
                        gyrosCache = new double[0];
                    }
                }

            } catch (IOException e) {
                // A read failure closes both files, so the partly written _new.edf stays on disk,
                // and failure is reported.
                e.printStackTrace();
                closeEdfAndResume(edfFile, writeEDFFile);
                if (listener != null) {
                    listener.mergeFailure(MergeDataEvent.EVENT_11);
                }
                return;
            }
        }

        if (listener != null) {
            listener.mergeProgress(99);
        }

        // Annotations are written after all data records, and the total was set earlier with
        // setAnnotationNumber.
        List<EDFAnnotationStruct> annotations = edfFile.getAnnotations();

        if(annotations != null) {
            // 写入标注
            for (int i = 0;i < annotations.size();i ++) {
                if (isCancel) {
                    closeEdfAndResume(edfFile, writeEDFFile);
                    return;
                }

                String description = annotations.get(i).description;
                long onset = annotations.get(i).onset;
                long duration = annotations.get(i).duration;
                // Onset and duration are divided by 1000 as longs, so the remainder is lost: 2500
                // becomes 2.
                writeEDFFile.writeAnnotation(annotations.get(i).onset / 1000, annotations.get(i).duration / 1000, annotations.get(i).description);
            }
        }

        // 关闭文件
        edfFile.closeFile();
        // Both files are closed before progress 100 is reported, so the new file is finished when
        // mergeFinish gets its path.
        writeEDFFile.closeFile();

        if (listener != null) {
            listener.mergeProgress(100);
        }

        // 发送65指令清空本地数据
        try {
            // 获取蓝牙管理类实例
            BleConnectSDK bleConnectSDK = BleConnectSDK.getInstance();
            // Both EDF files are already closed here, so the erase is sent only after the new file
            // is finished. The erase is skipped when disconnected or when no packet was parsed, and
            // a failure is only logged; the merge still finishes.
            if (bleConnectSDK != null && bleConnectSDK.isConnected() && totalProcessedPackages > 0) {
                // 发送65指令（清空本地数据）
                bleConnectSDK.sendEraseDataCommand();
            } else {
                // This branch also runs when the device is connected but no packet was parsed.
                Log.w(TAG, "设备未连接，无法发送65指令");
            }
        } catch (Exception e) {
            Log.e(TAG, "发送65指令失败", e);
        }

        // Early returns made before the EDF file is opened skip this reset and the callbacks below.
        AppSDK.getInstance().setPauseRealTimeEEG(false); // 恢复即时eeg处理
        // 回调合并成功结果
        if (listener != null) {
            // Receives the path of the new file; the original EDF file is left as it was.
            listener.mergeFinish(newFilePath);
        }
    }

    /**
     * Returns the index of the first 0x80 0xdd 0xee in the array, or -1 if there is none,
     * including for arrays shorter than 3 bytes.
     */
    private int findSequence(byte[] buffer) {
        for (int i = 0; i < buffer.length - 2; i++) {
            if (buffer[i] == (byte) 0x80 && buffer[i + 1] == (byte) 0xdd && buffer[i + 2] == (byte) 0xee) {
                return i; // 找到包头的位置索引
            }
        }
        return -1; // 未找到包头
    }

    /**
     * 关闭已打开的edf文件并恢复即时eeg处理
     */
    private void closeEdfAndResume(ReadEDFFile edfFile, WriteEDFFile writeEDFFile) {
        // Used by every cancel path after the original EDF is opened; writeEDFFile is null there
        // until the new file has been created.
        edfFile.closeFile();
        if (writeEDFFile != null) {
            writeEDFFile.closeFile();
        }
        AppSDK.getInstance().setPauseRealTimeEEG(false);
    }

    /**
     * 取消合并数据
     */
    public void cancelMerge () {
        // Takes effect only at the next check inside mergeData; work between checks, such as a
        // file copy or a package write, finishes first.
        isCancel = true;
    }

    /**
     * An inner, non-static class, so each instance keeps a reference to the handler that made it.
     * uid holds the formatted start time, which mergeData passes to TimeUtil to size the EDF gap
     * before the package.
     */
    public class OfflineDataInfo {
        /**
         * 离线数据序号
         */
        int order;
        /**
         * 起始时间
         */
        String uid;
        /**
         * 文件路径
         */
        String filePath;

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

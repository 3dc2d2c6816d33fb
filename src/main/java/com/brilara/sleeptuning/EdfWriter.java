/*
 * Writes a one-channel EEG recording as an EDF file. writeHeader opens and truncates the file and
 * writes a 512-byte header whose record count is a placeholder. Samples are gathered in the
 * 500-byte buffer, and each flushBlock appends it as one data record and counts it.
 * finalizeAndClose pads and flushes any partial record, patches the real record count into the
 * header, and closes the file. close() calls finalizeAndClose, so the writer works with
 * try-with-resources.
 */
package com.brilara.sleeptuning;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import text.StringOps;

/**
 * EDF 文件写入：writeHeader() 写头部，flushBlock() 写数据块，finalizeAndClose() 补写记录数并关闭。
 */
public final class EdfWriter implements Closeable {

    private static final String TAG = "Aika_EdfWriter";
    /**
     * 500 bytes hold 250 little-endian 16-bit samples. That is one data record, matching the 250
     * samples per record declared in the header.
     */
    public final ByteBuffer buffer;
    /**
     * Number of records flushed since writeHeader; it is patched into the header on close.
     */
    public int blockCount;
    /**
     * Null before writeHeader and after close; flushBlock and finalizeAndClose do nothing while it
     * is null.
     */
    public RandomAccessFile file;
    public String filePath;
    /**
     * Taken once in writeHeader and used for both the header's start date and start time.
     */
    public long startTimeMillis;
    public EdfWriter() {
        this.buffer = ByteBuffer.allocate(500);
        this.buffer.order(ByteOrder.LITTLE_ENDIAN);
    }
    // ── Helpers ──

    public static void putPaddedAscii(ByteBuffer buf, int fieldLen, String value) {
        // A null value is written as spaces. Longer text is cut to fieldLen, and shorter text is
        // padded with spaces, so "AikaUser" in an 80-byte field becomes 8 characters plus 72
        // spaces. Characters outside ASCII become the charset's replacement byte.
        byte[] src = (value == null ? "" : value).getBytes(StandardCharsets.US_ASCII);
        int copyLen = Math.min(src.length, fieldLen);
        buf.put(src, 0, copyLen);
        for (int i = copyLen; i < fieldLen; i++) buf.put((byte) ' ');
    }

    // ── Flush + Close ──

    /**
     * 闭合 EDF 文件：写出剩余数据，补写数据记录数，然后关闭文件。
     */
    public final void finalizeAndClose() {
        // Calling again after a close returns here, so repeated close calls are harmless.
        if (file == null) return;
        try {
            // Flush remaining samples
            if (buffer.position() > 0) {
                while (buffer.hasRemaining()) buffer.putShort((short) 0);
                flushBlock();
            }

            // 在头部偏移 236 处补写数据记录数
            String nb = String.format(Locale.US, "%-8d", blockCount);
            if (nb.length() > 8) nb = nb.substring(0, 8);
            // 236 is the sum of the fields before the record count: 8+80+80+8+8+8+44.
            file.seek(236);
            file.write(nb.getBytes(StandardCharsets.US_ASCII));

            file.length();
        } catch (Exception e) {
            Log.e(TAG, "closeAndKeep 异常: " + e.getMessage(), e);
        } finally {
            // Runs even when padding or patching fails, so the file is always released and the
            // writer returns to its unopened state.
            if (file != null) {
                try { file.close(); } catch (Exception ignored) {}
                file = null;
            }
        }
    }

    public final void flushBlock() throws IOException {
        if (file == null) return;
        ((Buffer) buffer).flip();
        file.write(buffer.array(), 0, buffer.limit());
        blockCount++;
        ((Buffer) buffer).clear();
    }

    @Override
    public final void close() {
        finalizeAndClose();
    }

    /**
     * Resets the block count and buffer, so the writer can be reused for a new file. setLength(0)
     * discards any earlier content at that path.
     */
    public final void writeHeader(File edfFile) throws IOException {
        this.filePath = edfFile.getAbsolutePath();
        this.blockCount = 0;
        this.startTimeMillis = System.currentTimeMillis();
        ((Buffer) this.buffer).clear();
        this.file = new RandomAccessFile(edfFile, "rw");
        this.file.setLength(0);

        // EDF header size is 256 bytes plus 256 per signal, so one signal gives 512, the value
        // written in the bytes-in-header field.
        ByteBuffer hdr = ByteBuffer.allocate(256 * 2);  // 1 channel
        hdr.order(ByteOrder.BIG_ENDIAN);

        // ── Fixed header (256 bytes) ──
        putPaddedAscii(hdr, 8, "0");                                    // version (表示为 '0')
        putPaddedAscii(hdr, 80, "AikaUser");                             // patient ID
        String recId = edfFile.getName();
        // The 9 and 4 passed in are the lengths of ".edf.aika" and ".edf". Any other name loses
        // its last extension, so "night.bin" gives "night", while a name whose only dot is its
        // first character keeps it.
        if      (recId.endsWith(".edf.aika")) recId = StringOps.dropSuffix(9, 0, recId);
        else if (recId.endsWith(".edf"))     recId = StringOps.dropSuffix(4, 0, recId);
        else { int d = recId.lastIndexOf('.'); if (d > 0) recId = recId.substring(0, d); }
        putPaddedAscii(hdr, 80, recId);                                   // recording ID
        // Both date and time use SimpleDateFormat's default, the device time zone.
        putPaddedAscii(hdr, 8, new SimpleDateFormat("dd.MM.yy", Locale.US).format(new Date(this.startTimeMillis)));
        putPaddedAscii(hdr, 8, new SimpleDateFormat("HH.mm.ss", Locale.US).format(new Date(this.startTimeMillis)));
        putPaddedAscii(hdr, 8, String.valueOf(512));                      // bytes in header = 256*2
        putPaddedAscii(hdr, 44, "");                                     // reserved: blank, plain EDF (no annotations signal)
        putPaddedAscii(hdr, 8, "0");                                     // number of data records, filled in on close
        putPaddedAscii(hdr, 8, String.valueOf(1));                        // data record duration
        putPaddedAscii(hdr, 4,  "1");                                     // number of signals
        // ── Signal header (1 signal) ──
        putPaddedAscii(hdr, 16, "EEG Fp1-REF");                             // label
        putPaddedAscii(hdr, 80, "");                                       // transducer
        putPaddedAscii(hdr, 8, "");                                       // physical dimension
        putPaddedAscii(hdr, 8, String.valueOf(-32768));                    // physical min
        putPaddedAscii(hdr, 8, String.valueOf(32767));                     // physical max
        putPaddedAscii(hdr, 8, String.valueOf(-32768));                    // digital min
        putPaddedAscii(hdr, 8, String.valueOf(32767));                     // digital max
        putPaddedAscii(hdr, 80, "");                                      // prefiltering
        // With 1-second records, 250 samples per record means 250 samples per second.
        putPaddedAscii(hdr, 8, String.valueOf(250));                       // samples per record
        putPaddedAscii(hdr, 32, "");                                      // reserved

        // Written at offset 0 of the truncated file, so data records start at byte 512.
        file.write(hdr.array());
    }

}

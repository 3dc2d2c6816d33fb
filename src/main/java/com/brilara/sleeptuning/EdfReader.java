/*
 * Reads a European Data Format recording from disk. The constructor parses the fixed 256-byte
 * header, then the per-signal headers, then checks sample counts, and from these derives where
 * data records start and how long each one is. readChannelSamples and getDurationSeconds rely on
 * those derived fields, and every read seeks the one RandomAccessFile, so calls interleaved on two
 * threads would move each other's file position. The file stays open until close is called, and if
 * header parsing fails the constructor closes it before rethrowing.
 */
package com.brilara.sleeptuning;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

/**
 * EDF 文件读取器：解析 header 和信号数据样本。
 */
public final class EdfReader implements Closeable {
    public final RandomAccessFile file;
    public final CountStats header;
    public final SignalChannel[] channels;
    public final int dataOffset;
    public final int recordLength; // bytes per data record

    public EdfReader(File source) throws IOException {
        file = new RandomAccessFile(source, "r");
        try {
            // readHeader must run before readChannelHeaders, which takes the signal count from
            // header.
            header = readHeader();
            channels = readChannelHeaders();
            checkSampleCounts();
        } catch (IOException e) {
            file.close();
            throw e;
        }
        // header.first is the header size in bytes read from the file, which is where the first
        // data record begins.
        dataOffset = header.first;
        int totalSamples = 0;
        for (SignalChannel ch : channels) totalSamples += ch.sampleCount;
        // Each sample is a 2-byte integer, so two channels of 256 and 128 samples per record give
        // a record length of 768 bytes.
        recordLength = totalSamples * 2;
        for (SignalChannel ch : channels) {
            if (header.average > 0.0) {
                int samplesPerRecord = ch.sampleCount;
            }
        }
    }

    /** 从文件开头读取指定通道在给定时长内的样本数据（int16 量化值）。 */
    public final short[] readChannelSamples(double durationSeconds, int channelIndex)
            throws IOException {
        if (channelIndex < 0 || channelIndex >= channels.length) {
            throw new IllegalArgumentException("Channel index out of range: " + channelIndex);
        }
        SignalChannel ch = channels[channelIndex];
        double recordDuration = header.average;
        // Reading always starts at record 0. A zero record duration gives NaN here, which casts to
        // 0.
        int startRec = (int) (0.0 / recordDuration);
        // Rounds up so a partial record is included: 30.5 s at 1 s per record asks for 31 records.
        // The request is then clamped to the header's record count when that is positive, and to
        // the complete records the file holds, so with 20 in the header and 15 in the file only 15
        // are read.
        int endRec = (int) Math.ceil((0.0 + durationSeconds) / recordDuration); // full record
        int totalRecords = header.second;
        if (totalRecords > 0) endRec = Math.min(endRec, totalRecords);
        long recordsInFile = recordLength > 0 ? Math.max(0L, (file.length() - dataOffset) / recordLength) : 0L;
        endRec = (int) Math.min((long) endRec, recordsInFile);
        // Keeps the range non-negative, so a zero duration yields an empty array.
        endRec = Math.max(endRec, startRec);
        int offsetBytes = 0;
        // A record stores each channel's samples one after another, so this channel's block starts
        // after all earlier channels' samples: for channel 1 behind a 256-sample channel 0,
        // offsetBytes is 512.
        for (int i = 0; i < channelIndex; i++) offsetBytes += channels[i].sampleCount * 2;
        short[] samples = new short[(endRec - startRec) * ch.sampleCount];
        byte[] buf = new byte[ch.sampleCount * 2];
        int idx = 0;
        for (int rec = startRec; rec < endRec; rec++) {
            file.seek(dataOffset + (long) rec * recordLength + offsetBytes);
            file.readFully(buf);
            // EDF samples are little-endian 16-bit integers.
            ByteBuffer bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
            for (int s = 0; s < ch.sampleCount; s++) {
                samples[idx++] = bb.getShort();
            }
        }
        return samples;
    }

    public final double getDurationSeconds() {
        int totalRecords = header.second;
        // A record count of -1 from an unparseable field, or 0, falls back to the file size.
        if (totalRecords > 0) return totalRecords * header.average;
        // Fallback: compute from file size
        try {
            long dataBytes = file.length() - dataOffset;
            // Integer division drops a trailing partial record.
            return recordLength > 0 ? (dataBytes / recordLength) * header.average : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    public final CountStats readHeader() throws IOException {
        byte[] buf = new byte[256];
        file.seek(0);
        file.readFully(buf);
        CountStats h = new CountStats();
        readAscii(   0,  8, buf);    // version (unused)
        readAscii(   8, 80, buf);    // patient ID
        readAscii(  88, 80, buf);    // recording ID
        readAscii( 168,  8, buf);    // start date
        readAscii( 176,  8, buf);    // start time
        // Unparseable integer fields become -1 through parseIntSafe, and an unparseable record
        // duration stays 0.
        h.first = parseIntSafe(readAscii(184, 8, buf)); // header bytes
        readAscii( 192, 44, buf);    // reserved
        h.second = parseIntSafe(readAscii(236, 8, buf)); // data records
        double avg = 0;
        try { avg = Double.parseDouble(readAscii(244, 8, buf).trim()); } catch (NumberFormatException ignore) {}
        h.average = avg; // duration of data record (seconds)
        h.total = parseIntSafe(readAscii(252, 4, buf)); // number of signals
        return h;
    }

    public final SignalChannel[] readChannelHeaders() throws IOException {
        int n = header.total;
        // Each signal takes 256 header bytes, so n signals need 256 + 256*n bytes; a count of -1
        // from an unparseable field is rejected here too.
        if (n < 0 || 256L + n * 256L > file.length()) {
            throw new IOException("Invalid signal count: " + n);
        }
        SignalChannel[] result = new SignalChannel[n];
        for (int i = 0; i < n; i++) result[i] = new SignalChannel();
        // Signal headers are stored field by field: all n labels, then all n transducer texts, and
        // so on. Each call reads one field for every channel and off moves past n copies of it;
        // the 32 reserved bytes per signal that follow are not read.
        int off = 256;
        readChannelFields(result, off, 16, new ProfileFieldSetter(0)); off += n * 16;  // labels
        readChannelFields(result, off, 80, new ProfileFieldSetter(1)); off += n * 80;  // transducer
        readChannelFields(result, off,  8, new ProfileFieldSetter(2)); off += n * 8;   // physical dim
        readChannelFields(result, off,  8, new ProfileFieldSetter(3)); off += n * 8;   // physical min
        readChannelFields(result, off,  8, new ProfileFieldSetter(4)); off += n * 8;   // physical max
        readChannelFields(result, off,  8, new ProfileFieldSetter(5)); off += n * 8;   // digital min
        readChannelFields(result, off,  8, new ProfileFieldSetter(6)); off += n * 8;   // digital max
        readChannelFields(result, off, 80, new ProfileFieldSetter(7)); off += n * 80;  // prefiltering
        readChannelFields(result, off,  8, new ProfileFieldSetter(8));           // sample count
        return result;
    }

    public final void readChannelFields(SignalChannel[] channels, long offset,
                                   int fieldLen, BiConsumer setter)
            throws IOException {
        // One read pulls the field for every channel, and channel i's text starts at i * fieldLen
        // in the buffer.
        byte[] buf = new byte[channels.length * fieldLen];
        file.seek(offset);
        file.readFully(buf);
        for (int i = 0; i < channels.length; i++) {
            setter.accept(channels[i], readAscii(i * fieldLen, fieldLen, buf));
        }
    }

    @Override
    public final void close() throws IOException { file.close(); }

    /* ---- helpers ---- */
    private void checkSampleCounts() throws IOException {
        long total = 0;
        for (SignalChannel ch : channels) {
            // A sample count of -1 from an unparseable field is rejected here.
            if (ch.sampleCount < 0) {
                throw new IOException("Invalid sample count for " + ch.label + ": " + ch.sampleCount);
            }
            total += ch.sampleCount;
        }
        // Summed as a long so it cannot overflow before the check; recordLength is an int, so
        // total * 2 has to fit in one.
        if (total * 2 > Integer.MAX_VALUE) {
            throw new IOException("Data record too large: " + total + " samples");
        }
    }
    public static int parseIntSafe(String s) {
        // Spaces are trimmed first, since EDF pads numeric fields with spaces.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -1; }
    }
    public static String readAscii(int off, int len, byte[] b) {
        // The text is trimmed, so an all-space field gives an empty string.
        return new String(b, off, len, StandardCharsets.US_ASCII).trim();
    }
}

/*
 * Stand-in for the FLEX EEG headband (a BLE device, not available here). It produces the bytes the
 * headband sends, in the layout the SDK reads: one-second sample frames
 *   0x7A, EEG length (2 bytes big-endian, 500), IMU length (1 byte, 120),
 *   250 EEG samples (signed 16-bit big-endian, uV), 10 IMU frames of ax ay az gx gy gz
 *   (signed 16-bit big-endian; +-4 g at 8192 counts/g, +-2000 dps at 16.4 counts/dps, BM05B),
 * split into BLE notifications as the link would deliver them, and stored offline packages
 * (0x80 0xDD 0xEE, the start time as 4 bytes of seconds since 1970 UTC, then frames).
 */
package com.valnotix.device;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class FlexHeadband {

    public static final int EEG_RATE = 250;
    public static final int IMU_FRAMES = 10;
    /** Gravity directions (x to the left ear, y to the top of the head, z out of the forehead). */
    public static final float[] SUPINE = {0f, 0f, 1f};
    public static final float[] LEFT_SIDE = {-1f, 0f, 0f};
    public static final float[] PRONE = {0f, 0f, -1f};
    public static final float[] RIGHT_SIDE = {1f, 0f, 0f};
    public static final float[] UPRIGHT = {0f, 1f, 0f};

    private long sampleIndex = 0;

    /** One frame from 250 EEG values (uV), 10 accel (g) and 10 gyro (dps) x/y/z triples. */
    public static byte[] frame(float[] eegUv, float[] accelXyzG, float[] gyroXyzDps) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(624);
        out.write(0x7A);
        out.write(0x01);
        out.write(0xF4);
        out.write(120);
        for (int i = 0; i < EEG_RATE; i++) {
            writeShort(out, Math.round(i < eegUv.length ? eegUv[i] : 0f));
        }
        for (int f = 0; f < IMU_FRAMES; f++) {
            for (int k = 0; k < 3; k++) {
                writeShort(out, Math.round(accelXyzG[(f * 3 + k) % accelXyzG.length] * 8192f));
            }
            for (int k = 0; k < 3; k++) {
                writeShort(out, Math.round(gyroXyzDps[(f * 3 + k) % gyroXyzDps.length] * 16.4f));
            }
        }
        return out.toByteArray();
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        v = Math.max(-32768, Math.min(32767, v));
        out.write((v >> 8) & 0xff);
        out.write(v & 0xff);
    }

    /**
     * The next second of a sine of hz and amplitude (uV), continuing the phase of earlier calls,
     * lying still in the given position.
     */
    public byte[] nextSineSecond(double hz, double amplitudeUv, float[] gravity) {
        float[] eeg = new float[EEG_RATE];
        for (int i = 0; i < EEG_RATE; i++) {
            eeg[i] = (float) (amplitudeUv * Math.sin(2 * Math.PI * hz * (sampleIndex + i) / EEG_RATE));
        }
        sampleIndex += EEG_RATE;
        return frame(eeg, gravity, new float[]{0f, 0f, 0f});
    }

    /** The bytes cut into notifications of at most payload bytes. */
    public static List<byte[]> notifications(byte[] data, int payload) {
        List<byte[]> out = new ArrayList<>();
        for (int i = 0; i < data.length; i += payload) {
            out.add(java.util.Arrays.copyOfRange(data, i, Math.min(data.length, i + payload)));
        }
        return out;
    }

    /** A stored offline package: marker, start time (seconds since 1970 UTC), frames. */
    public static byte[] offlinePackage(long startSeconds, List<byte[]> frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x80);
        out.write(0xDD);
        out.write(0xEE);
        out.write((int) (startSeconds >> 24) & 0xff);
        out.write((int) (startSeconds >> 16) & 0xff);
        out.write((int) (startSeconds >> 8) & 0xff);
        out.write((int) startSeconds & 0xff);
        for (byte[] f : frames) {
            out.write(f, 0, f.length);
        }
        return out.toByteArray();
    }
}

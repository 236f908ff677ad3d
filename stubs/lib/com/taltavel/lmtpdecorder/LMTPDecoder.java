// Stand-in for the fetal monitor maker's decoder SDK (LMTPDecoder). The monitor's real protocol is
// not known, so this stand-in defines its own packet format, described below; the monitor
// stand-in (stubs/host/com/obradex/standin/MonitorDeviceStandIn) speaks the same format.
package com.taltavel.lmtpdecorder;

import com.taltavel.lmtpdecorder.data.FhrData;
import com.taltavel.lmtpdecorder.record.FileRecord16;

import java.io.File;

/**
 * Decodes the byte stream of the monitor into readings and builds the commands sent back to it.
 *
 * <pre>
 * Data packet, monitor to app (one unsigned byte per field unless told):
 *   offset   field
 *   0, 1     header 0x55 0xAA
 *   2        len: count of bytes from offset 3 up to the checksum, 5 + 2 * n for n sound samples
 *            (n at most 125)
 *   3        fetal heart rate, beats per minute (0: none)
 *   4        TOCO, contraction pressure 0..100
 *   5        AFM, fetal movement wave 0..255
 *   6        status: bits 0-1 heart-rate signal quality 0..3, bit 2 AFM flag (movement detected),
 *            bit 3 FM flag (movement marked by hand), bit 4 TOCO reset flag
 *   7        battery level 0..4
 *   8        n sound samples, 16-bit signed little endian PCM, mono 8000 Hz
 *   3 + len  checksum: sum of the bytes at offsets 2 .. 2 + len, low 8 bits
 *
 * Command, app to monitor (5 bytes):
 *   0, 1     header 0xAA 0x55
 *   2        code: 0x01 TOCO reset, 0x02 movement (FM) mark, 0x03 heart-sound volume
 *   3        value: the TOCO reset value given, 0 for the mark, the volume in percent
 *   4        checksum: code + value, low 8 bits
 * </pre>
 *
 * The stream may arrive in pieces of any size: putData keeps an incomplete packet until the rest
 * arrives, skips bytes until a header, and drops a packet whose length or checksum is wrong.
 */
public class LMTPDecoder {
    public static final int HEADER_1 = 0x55;
    public static final int HEADER_2 = 0xAA;
    public static final int MIN_LEN = 5;

    public static final int CMD_HEADER_1 = 0xAA;
    public static final int CMD_HEADER_2 = 0x55;
    public static final int CMD_TOCO_RESET = 0x01;
    public static final int CMD_FM = 0x02;
    public static final int CMD_FHR_VOLUME = 0x03;

    private static final int BUFFER_SIZE = 1024;

    private LMTPDecoderListener mListener = null;
    private byte[] mBuffer = null;
    private int mCount = 0;
    private volatile boolean mWorking = false;
    private FileRecord16 mRecord = null;

    public void setLMTPDecoderListener(LMTPDecoderListener listener) {
        mListener = listener;
    }

    public synchronized void prepare() {
        mBuffer = new byte[BUFFER_SIZE];
        mCount = 0;
    }

    public synchronized void startWork() {
        if (mBuffer == null) {
            prepare();
        }
        mWorking = true;
    }

    public boolean isWorking() {
        return mWorking;
    }

    /**
     * Stops decoding; a packet left incomplete is dropped.
     */
    public synchronized void stopWork() {
        mWorking = false;
        mCount = 0;
    }

    /**
     * Stops decoding and finishes a recording still open.
     */
    public synchronized void release() {
        stopWork();
        finishRecordWave();
        mBuffer = null;
        mListener = null;
    }

    /**
     * Takes the next len bytes of the stream; each whole packet is handed to the listener as it
     * completes. Ignored while not working (and for a negative len, a stream at its end).
     */
    public synchronized void putData(byte[] buf, int off, int len) {
        if (!mWorking || mBuffer == null || len <= 0) {
            return;
        }
        if (mCount + len > mBuffer.length) {
            byte[] bigger = new byte[mCount + len];
            System.arraycopy(mBuffer, 0, bigger, 0, mCount);
            mBuffer = bigger;
        }
        System.arraycopy(buf, off, mBuffer, mCount, len);
        mCount += len;

        int pos = 0;
        while (mCount - pos >= 3) {
            if ((mBuffer[pos] & 0xff) != HEADER_1 || (mBuffer[pos + 1] & 0xff) != HEADER_2) {
                pos++;
                continue;
            }
            int length = mBuffer[pos + 2] & 0xff;
            if (length < MIN_LEN || (length - MIN_LEN) % 2 != 0) {
                // not a length a packet can have: look for the next header
                pos++;
                continue;
            }
            if (mCount - pos < length + 4) {
                break;
            }
            int sum = 0;
            for (int i = pos + 2; i <= pos + 2 + length; i++) {
                sum += mBuffer[i] & 0xff;
            }
            if ((sum & 0xff) != (mBuffer[pos + 3 + length] & 0xff)) {
                // corrupt packet: dropped, decoding goes on from the next header
                pos++;
                continue;
            }
            decodePacket(pos + 3, length);
            pos += length + 4;
        }
        System.arraycopy(mBuffer, pos, mBuffer, 0, mCount - pos);
        mCount -= pos;
    }

    private void decodePacket(int start, int length) {
        FhrData data = new FhrData();
        data.fhr1 = mBuffer[start] & 0xff;
        data.toco = mBuffer[start + 1] & 0xff;
        data.afm = mBuffer[start + 2] & 0xff;
        int status = mBuffer[start + 3] & 0xff;
        data.fhrSignal = status & 0x03;
        data.afmFlag = (status >> 2) & 0x01;
        data.fmFlag = (status >> 3) & 0x01;
        data.tocoFlag = (status >> 4) & 0x01;
        data.devicePower = mBuffer[start + 4] & 0xff;

        if (mRecord != null) {
            int samples = (length - MIN_LEN) / 2;
            short[] sound = new short[samples];
            for (int i = 0; i < samples; i++) {
                int at = start + MIN_LEN + 2 * i;
                sound[i] = (short) ((mBuffer[at] & 0xff) | (mBuffer[at + 1] << 8));
            }
            mRecord.encodeMp3(sound, samples, samples);
        }

        if (mListener != null) {
            mListener.fhrDataChanged(data);
        }
    }

    /**
     * Starts recording the packets' sound into name.mp3 in dir; a recording still open is finished
     * first.
     */
    public synchronized void beginRecordWave(File dir, String name) {
        finishRecordWave();
        FileRecord16 record = new FileRecord16();
        record.prepareWaveFile(dir, name);
        record.prepareMp3();
        mRecord = record;
    }

    public synchronized void finishRecordWave() {
        if (mRecord != null) {
            mRecord.stopMp3();
            mRecord.finished();
            mRecord = null;
        }
    }

    public void sendTocoReset(int value) {
        sendCommand(CMD_TOCO_RESET, value);
    }

    public void setFM() {
        sendCommand(CMD_FM, 0);
    }

    public void sendFhrVolue(int percent) {
        sendCommand(CMD_FHR_VOLUME, percent);
    }

    private void sendCommand(int code, int value) {
        byte[] command = new byte[5];
        command[0] = (byte) CMD_HEADER_1;
        command[1] = (byte) CMD_HEADER_2;
        command[2] = (byte) code;
        command[3] = (byte) value;
        command[4] = (byte) (code + value);
        LMTPDecoderListener listener = mListener;
        if (listener != null) {
            listener.sendCommand(command);
        }
    }
}

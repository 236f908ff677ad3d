// Stand-in for the JNI wrapper of the LAME MP3 encoder (a native libmp3lame build) that the
// monitor's decoder SDK records with; it hands the encoding to de.sciss:jump3r, LAME's Java port.
package com.example.lame.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;
import de.sciss.jump3r.mp3.Version;

import java.io.FileOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/**
 * Encodes 16-bit mono PCM at 8000 Hz (the monitor's sound) into one MP3 file at a time.
 */
public class JNIMp3eNCODE {
    private static final float SAMPLE_RATE = 8000f;
    private static final int BIT_RATE = 32;

    private static JNIMp3eNCODE sLamp = null;

    private LameEncoder mEncoder = null;
    private FileOutputStream mMp3Out = null;
    private byte[] mPcmBuffer = null;
    private byte[] mMp3Buffer = null;

    public static synchronized JNIMp3eNCODE getLamp() {
        if (sLamp == null) {
            sLamp = new JNIMp3eNCODE();
        }
        return sLamp;
    }

    public String getVersion() {
        return new Version().getLameVersion();
    }

    /**
     * Opens (or truncates) the MP3 file; a file still open from an earlier call is finished first.
     */
    public synchronized void initMp3(String mp3FilePath) {
        closeMp3();
        try {
            mMp3Out = new FileOutputStream(mp3FilePath);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        AudioFormat pcmFormat = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
        mEncoder = new LameEncoder(pcmFormat, BIT_RATE, LameEncoder.CHANNEL_MODE_MONO,
                LameEncoder.QUALITY_MIDDLE, false);
        mPcmBuffer = new byte[mEncoder.getPCMBufferSize()];
        mMp3Buffer = new byte[mEncoder.getMP3BufferSize()];
    }

    /**
     * Encodes the first size samples of data and appends the frames produced to the file.
     */
    public synchronized void encode(short[] data, int size) {
        if (mEncoder == null) {
            return;
        }
        int done = 0;
        while (done < size) {
            int count = Math.min(size - done, mPcmBuffer.length / 2);
            for (int i = 0; i < count; i++) {
                short s = data[done + i];
                mPcmBuffer[2 * i] = (byte) s;
                mPcmBuffer[2 * i + 1] = (byte) (s >> 8);
            }
            write(mEncoder.encodeBuffer(mPcmBuffer, 0, count * 2, mMp3Buffer));
            done += count;
        }
    }

    /**
     * Flushes the last frames and closes the file.
     */
    public synchronized void closeMp3() {
        if (mEncoder == null) {
            return;
        }
        write(mEncoder.encodeFinish(mMp3Buffer));
        mEncoder.close();
        mEncoder = null;
        try {
            mMp3Out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mMp3Out = null;
    }

    private void write(int length) {
        if (length <= 0) {
            return;
        }
        try {
            mMp3Out.write(mMp3Buffer, 0, length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

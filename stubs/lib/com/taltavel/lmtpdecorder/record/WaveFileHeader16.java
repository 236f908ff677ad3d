// Stand-in for the fetal monitor maker's decoder SDK (WaveFileHeader16); the real SDK is not
// available.
package com.taltavel.lmtpdecorder.record;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The 44-byte RIFF/WAVE header of a 16-bit PCM file holding the monitor's sound: mono, 8000 Hz
 * (the sample format of the packets, see LMTPDecoder).
 */
public class WaveFileHeader16 {
    public static final int SAMPLE_RATE = 8000;
    public static final int CHANNELS = 1;
    public static final int BITS_PER_SAMPLE = 16;
    public static final int HEADER_SIZE = 44;

    private int dataSize = 0;

    /**
     * @param dataSize size of the sample data in bytes, without the header
     */
    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    /**
     * Writes the header over the first 44 bytes of the file, keeping what follows.
     */
    public void writeFileHeader(File file) {
        int byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        byte[] header = new byte[HEADER_SIZE];
        putAscii(header, 0, "RIFF");
        putInt(header, 4, 36 + dataSize);
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putInt(header, 16, 16);                                 // fmt chunk size
        putShort(header, 20, 1);                                // PCM
        putShort(header, 22, CHANNELS);
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, byteRate);
        putShort(header, 32, CHANNELS * BITS_PER_SAMPLE / 8);   // block align
        putShort(header, 34, BITS_PER_SAMPLE);
        putAscii(header, 36, "data");
        putInt(header, 40, dataSize);

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "rw");
            raf.seek(0);
            raf.write(header);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void putAscii(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[off + i] = (byte) s.charAt(i);
        }
    }

    private static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    private static void putInt(byte[] b, int off, int v) {
        putShort(b, off, v);
        putShort(b, off + 2, v >> 16);
    }
}

/*
 * Writes recorded audio to a .wav file and encodes it to MP3 through a LAME JNI wrapper. Calls
 * must run in order: prepareWaveFile, then prepareMp3, then encodeMp3 for each buffer, then
 * stopMp3 and finished. prepareMp3 reads mWaveFile, so calling it earlier throws a
 * NullPointerException. finished closes the stream, rewrites the header with dataLength, then
 * deletes the wav file.
 */
package com.taltavel.lmtpdecorder.record;

import android.util.Log;

import com.example.lame.lame.JNIMp3eNCODE;
import com.taltavel.lmtpdecorder.help.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileRecord16 {
	public static final String mWaveFileSuffix = ".wav";
	private WaveFileHeader16 mWaveFileHeader = null;
	private File path = Utils.getRecordFilePath();
	private String mFileName = null;
	private int dataLength;
	File mWaveFile = null;
	private FileOutputStream mWaveFileOutputStream = null;

	// mp3
	public JNIMp3eNCODE mLamp = null;
	public static String LAMETAG = "LAME_MAIN";

	public FileRecord16() {

		// Time-based default name; prepareWaveFile uses its own path and name parameters instead,
		// which shadow these fields.
		mFileName = String.valueOf(System.currentTimeMillis());
	}

	public void prepareWaveFile(File path, String mFileName) {
		// Reset for each new file, so the header written in finished uses this file's count.
		dataLength = 0;
		
		try {
			mWaveFile = new File(path, mFileName + mWaveFileSuffix);

			// Opened in append mode, so data goes after whatever is already in the file.
			mWaveFileOutputStream = new FileOutputStream(mWaveFile, true);

			mWaveFileHeader = new WaveFileHeader16();

			// The header is written through the File, not through the open stream.
			mWaveFileHeader.writeFileHeader(mWaveFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void finished() {
		if (mWaveFileOutputStream != null) {
			try {
				mWaveFileOutputStream.close();
				mWaveFileOutputStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (mWaveFileHeader != null) {
			// Header is rewritten after the stream closes, so the final size replaces the value
			// written in prepareWaveFile.
			mWaveFileHeader.setDataSize(dataLength);
			mWaveFileHeader.writeFileHeader(mWaveFile);
			mWaveFileHeader = null;
		}
		
		// only the mp3 output is kept
		if (mWaveFile != null) {
			mWaveFile.delete();
		}
	}

	public void prepareMp3() {
		mLamp = JNIMp3eNCODE.getLamp();
		mLamp.getVersion();
		String waveFilePath = mWaveFile.toString();
		// Swaps the extension, for example "rec.wav" becomes "rec.mp3". The mp3 file therefore
		// sits beside the wav file that finished deletes.
		String mp3FilePath = waveFilePath.substring(0,
				waveFilePath.lastIndexOf(".")) + ".mp3";
		mLamp.initMp3(mp3FilePath);
	}

	public void stopMp3() {
		if (mLamp != null) {
			Log.e(FileRecord16.LAMETAG, "stopMp3()... ");
			mLamp.closeMp3();
		}
	}

	/**
	 * Encodes the first SIZE_read samples of data; SIZE is not used.
	 */
	public void encodeMp3(short[] data, int SIZE, int SIZE_read) {
		mLamp.encode(data, SIZE_read);
	}

}

package com.tortemex.selfdriving.utils;

import android.media.AudioRecord;
import android.util.Log;

import com.pocketdigi.utils.FLameUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Records PCM samples from an AudioRecord to a raw file on a background thread. writeMP3 then
 * converts that file and deletes it.
 */
public class AudioProcess {

	// from mic to raw, then raw to mp3

	public static String AudioName = "/sdcard/love.raw";
	/**
	 * Static, so setAudioName and setMp3Name change the paths for every instance.
	 */
	public static String MP3Name = "/sdcard/my.mp3";

	private ArrayList<short[]> inBuf = new ArrayList<short[]>();
	private ArrayList<int[]> outBuf = new ArrayList<int[]>();
	private volatile boolean isRecording = false;
	private Thread recordThread;
	public final static float pi = 3.1415925f;

	public int frequence = 8000 ;
	private int length = 256;
	int minBufferSize = 0 ;

	public AudioProcess() {

	}

	public void setAudioName(String fn) {
		AudioName = fn;
	}

	public void setMp3Name(String fn) {
		MP3Name = fn;
	}

	public void start(AudioRecord ar, int mbfsize) {
		minBufferSize = mbfsize ;
		isRecording = true;
		recordThread = new RecordThread(ar, minBufferSize);
		recordThread.start();

	}

	/**
	 * Returns once the record thread has written and closed the raw file, so that writeMP3
	 * reads the whole take.
	 */
	public void stop() {
		isRecording = false;
		inBuf.clear();
		try {
			if (recordThread != null) {
				recordThread.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	class RecordThread extends Thread {
		private AudioRecord audioRecord;
		private int minBufferSize;
		public RecordThread(AudioRecord ar, int minsize) {

			audioRecord = ar;
			minBufferSize = minsize;
		}

		public void run() {
			try {

				short[] buffer = new short[minBufferSize];
				short[] tmpBuf;
				audioRecord.startRecording();// 开始录音
				// Any earlier raw file is removed, so each recording starts empty.
				File file = new File(AudioName);// 指定音频文件路径
				if (file.exists()) {
					file.delete();
				}

				DataOutputStream fos = new DataOutputStream(
						new BufferedOutputStream(new FileOutputStream(file)));// 创建文件输出流

				// Runs until stop() clears isRecording. Only then is the file closed and the
				// recorder stopped.
				while (isRecording) {
					int res = audioRecord.read(buffer, 0, minBufferSize);// 读入数据
					for (int i = 0; i < res; i++) {// 循环
						// Each sample goes low byte first, the 16-bit little-endian PCM the MP3
						// converter reads, and the file holds nothing but samples.
						fos.writeShort(Short.reverseBytes(buffer[i]));// 写入数据
					}

					synchronized (inBuf) {
						inBuf.add(buffer);
					}

					// read may return a negative error code, and up2int maps that to 0. For
					// example, res 1000 gives 512.
					length = up2int(res);
					tmpBuf = new short[length];

					System.arraycopy(buffer, 0, tmpBuf, 0, length);

					int[] out2 = new int[length];

					synchronized (outBuf) {
						outBuf.add(out2);
					}
				}
				try {
					fos.close();// 关闭写入流
				} catch (Exception e) {
					e.printStackTrace();
				}
				audioRecord.stop();
			} catch (Exception e) {
				Log.i("Rec E", e.toString());
			}
		}

	};

	/**
	 * Largest power of two not greater than i, or 0 if i is less than 1.
	 */
	private int up2int(int i) {
		int rval;
		// Doubles until past i. For example, i=300 ends at 512 and returns 256, and i=0 returns 0.
		for (rval = 1; rval <= i; rval <<= 1) {
			continue;
		}
		return rval >> 1;
	}

	public void writeMP3() {
		// from raw to mp3
		File file = new File(AudioName);// 指定声音文件位置
		if (file.exists()) {
			// The raw file has no header, so frequence must match the rate the recording was made
			// at.
			FLameUtils lameUtils = new FLameUtils(1, frequence, 96);
			lameUtils.raw2mp3(AudioName, MP3Name);

			File f = new File(AudioName);// 声音文件位置如果存在
			// The raw file is deleted once raw2mp3 returns.
			if (f.exists()) {
				f.delete();
			}
		} else {
			return;
		}

	}

}

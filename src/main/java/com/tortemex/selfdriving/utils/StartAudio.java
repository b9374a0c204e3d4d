/*
 * Records 16-bit mono microphone audio at 8000 Hz through AudioProcess and plays it back.
 * startRecorde hands a new AudioRecord to AudioProcess. stopRecorde stops it, has it write an MP3
 * and remembers that file's name. playMP3 opens the remembered file in whatever app handles audio.
 * playRaw separately streams the raw sample file named by the static AudioProcess.AudioName into
 * an AudioTrack.
 */
package com.tortemex.selfdriving.utils;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class StartAudio {
	private String file = null;
	/**
	 * Sample rate in Hz, shared by recording and raw playback so both agree on timing.
	 */
	private static int frequency = 8000;
	private final static int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private final static int audioEncodeing = AudioFormat.ENCODING_PCM_16BIT;
	private int minBufferSize;
	private AudioTrack track = null;
	private AudioProcess audioProcess = new AudioProcess();
	private AudioRecord audioRecord;
    private Context mContext ;
    
	public StartAudio(Context context){
		mContext = context ;
	}

	public void setAudioName(String audioName){
		audioProcess.setAudioName(audioName);
	}

	public void setMp3Name(String mp3Name){
		audioProcess.setMp3Name(mp3Name);
	}

	public void playRaw(){
		// The player's own minimum buffer: minBufferSize is only set once a recording starts.
		track = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, channelConfiguration, audioEncodeing,
				AudioTrack.getMinBufferSize(frequency, channelConfiguration, audioEncodeing), AudioTrack.MODE_STREAM);
		try {
			File file = new File(AudioProcess.AudioName);
			// Each 16-bit sample takes two bytes. For example, a 16000-byte file gives 8000
			// shorts, one second at 8000 Hz mono.
			int dateLength = (int)(file.length() / 2);
			short[] data = new short[dateLength];
			InputStream is = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			DataInputStream dis = new DataInputStream(bis);
			int i = 0;
			while (dis.available() > 0) {
				// AudioProcess writes each sample low byte first.
				data[i] = Short.reverseBytes(dis.readShort());
				i++;
			}
			dis.close();
			track.play();
			track.write(data, 0, dateLength);  
			track.stop();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Releasing in finally frees the native player even when reading the file throws.
			track.release();
		}
	}
	
	public void stopRecorde(){
		audioProcess.stop();
		// The MP3 is written only after capture stops, so it covers the whole recording.
		audioProcess.writeMP3();
		// playMP3 does nothing until this has run, because file stays null before the first stop.
		file = AudioProcess.MP3Name;
	}

	public void startRecorde(){
		try {
			minBufferSize = AudioRecord.getMinBufferSize(frequency,
					channelConfiguration,
					audioEncodeing);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
					channelConfiguration,
					audioEncodeing, minBufferSize);
			// AudioProcess gets the same minimum buffer size that the recorder was built with.
			audioProcess.start(audioRecord, minBufferSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void playMP3(){
		if (file != null && !file.trim().equals("")) {
				Intent intent = new Intent("android.intent.action.VIEW");
				File audioFile = new File(file);
				Uri audioUri = Uri.fromFile(audioFile);
				intent.setDataAndType(audioUri, "audio/*");
				// Hands the file URI to another activity; nothing here plays it directly.
				mContext.startActivity(intent);
		}
	}
}

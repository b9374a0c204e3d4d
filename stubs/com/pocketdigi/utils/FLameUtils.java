/*
 * Replacement for the LAME MP3 encoder binding: it hands the raw recording (16-bit little-endian
 * signed samples, the device's own order, no header) to the jump3r encoder and writes the MP3 file.
 */
package com.pocketdigi.utils;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.sound.sampled.AudioFormat;

public class FLameUtils {

    private final int mNumChannels;
    private final int mSampleRate;
    private final int mBitRate;

    public FLameUtils(int numChannels, int sampleRate, int bitRate) {
        mNumChannels = numChannels;
        mSampleRate = sampleRate;
        mBitRate = bitRate;
    }

    /** Encodes the raw file to an MP3 file; false when either can't be read or written. */
    public boolean raw2mp3(String rawPath, String mp3Path) {
        try {
            byte[] pcm = Files.readAllBytes(Paths.get(rawPath));
            int frameBytes = 2 * mNumChannels;
            int length = pcm.length - pcm.length % frameBytes;
            AudioFormat format = new AudioFormat(mSampleRate, 16, mNumChannels, true, false);
            LameEncoder encoder = new LameEncoder(format, mBitRate,
                    mNumChannels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                    LameEncoder.QUALITY_MIDDLE, false);
            byte[] mp3 = new byte[encoder.getMP3BufferSize()];
            int chunk = encoder.getPCMBufferSize();
            OutputStream out = new FileOutputStream(mp3Path);
            try {
                for (int offset = 0; offset < length; offset += chunk) {
                    int n = encoder.encodeBuffer(pcm, offset, Math.min(chunk, length - offset), mp3);
                    out.write(mp3, 0, n);
                }
                out.write(mp3, 0, encoder.encodeFinish(mp3));
            } finally {
                out.close();
                encoder.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

/*
 * Fakes the phone's audio devices for Robolectric tests. installMicrophone feeds AudioRecord a 440
 * Hz sine at 8 kHz, paced in real time. take encodes a second of the same tone into an MP3 with
 * the app's encoder, and pitch decodes a frame and estimates its frequency from zero crossings.
 * playable registers an MP3 with the media player for the duration that mp3Millis counts from its
 * frame headers. The proximity sensor's reference is static and is set by installProximity, so
 * that must run before atTheEar.
 */
package com.tortemex.selfdriving;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.pocketdigi.utils.FLameUtils;

import de.sciss.jump3r.lowlevel.LameDecoder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/**
 * The phone's microphone, media player and earpiece, as the device gives them to the app: the
 * microphone hears a steady tone whose samples arrive in real time, the player knows how long an
 * MP3 file plays from its frames, and the proximity sensor by the earpiece tells when the phone is
 * held to the ear.
 */
public final class PhoneAudio {

    /**
     * Sample rate in Hz, shared by the microphone, the takes and the pitch count.
     */
    private static final int RATE = 8000;
    /** What the proximity sensor reads, in cm, when nothing is near: its maximum range. */
    private static final float FAR = 5;
    /**
     * Added to the clock, so two takes made in the same millisecond still get different names.
     */
    private static int sTakes = 0;
    private static Sensor sProximity;

    private PhoneAudio() {
    }

    public static void installMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample index runs on across reads, so the tone keeps its phase from one buffer
            // to the next.
            private long mSamples;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // At most 160 samples, a fiftieth of a second, are given per read. The sleep makes
                // each read last as long as its samples would play: 160 samples take 20 ms.
                int count = Math.min(size, RATE / 50);
                try {
                    Thread.sleep(count * 1000L / RATE);
                } catch (InterruptedException e) {
                    // An interrupted read returns no samples instead of throwing.
                    return 0;
                }
                for (int i = 0; i < count; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * mSamples++ / RATE));
                }
                return count;
            }
        });
    }

    /** An MP3 file of a second of tone, made and named by the app's encoder as a recorded take is. */
    public static String take() throws Exception {
        String name = String.valueOf(System.currentTimeMillis() + sTakes++);
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File raw = new File(dir, name + ".raw");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(raw))) {
            for (int i = 0; i < RATE; i++) {
                // DataOutputStream writes big-endian, so each sample is byte-swapped to store it
                // little-endian; 8000 samples make one second.
                out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE))));
            }
        }
        String mp3 = new File(dir, name + ".mp3").getPath();
        new FLameUtils(1, RATE, 96).raw2mp3(raw.getPath(), mp3);
        return mp3;
    }

    /** The pitch, in Hz, that an MP3 file of the microphone's tone is heard at: a frame decoded past the encoder's delay. */
    public static int pitch(File mp3) {
        LameDecoder decoder = new LameDecoder(mp3.getPath());
        ByteBuffer frame = ByteBuffer.allocate(8192);
        for (int i = 0; i < 4; i++) {
            decoder.decode(frame, true);
        }
        decoder.close();
        // One frame at this rate holds 576 samples.
        int samples = 576;
        int signChanges = 0;
        // Only the high byte of each sample is read, whose sign is the sample's sign; each change
        // of sign between neighbours is one zero crossing.
        for (int i = 1; i < samples; i++) {
            // little-endian samples
            if ((frame.get(2 * i + 1) < 0) != (frame.get(2 * i - 1) < 0)) {
                signChanges++;
            }
        }
        // A sine crosses zero twice per cycle. At 440 Hz the 576 samples hold about 31.7 cycles,
        // so about 63 crossings, and 63 * 8000 / 576 / 2 gives 437 after integer division.
        return signChanges * RATE / samples / 2;
    }

    /** The phone gets its proximity sensor, which the screens that play voice notes listen to. */
    public static void installProximity() {
        // The reference is kept so that atTheEar can address its events to this sensor.
        sProximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sProximity).setMaximumRange(FAR);
        shadowOf(sensors()).addSensor(sProximity);
    }

    /** The phone is held to the ear, or taken away from it. */
    public static void atTheEar(boolean near) {
        // Near reads 0 cm and far reads the maximum range, which is how a proximity sensor
        // reports.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sProximity)
                .setValues(new float[]{near ? 0 : FAR}).build());
    }

    public static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Lets the player open the MP3 file; it plays for as long as its frames last. */
    public static void playable(String path) throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo((int) mp3Millis(new File(path)), 0));
    }

    /** How long an MP3 file (MPEG 1, 2 or 2.5, layer III) plays, counted from its frame headers. */
    public static long mp3Millis(File mp3) throws Exception {
        byte[] data = Files.readAllBytes(mp3.toPath());
        long samples = 0;
        // Starts at 1, so a file in which no frame is found returns 0 instead of dividing by zero.
        int rate = 1;
        for (int i = 0; i + 4 <= data.length; ) {
            int b1 = data[i + 1] & 0xFF;
            int b2 = data[i + 2] & 0xFF;
            // A header needs the sync bits, a bitrate index that isn't 15 and a rate index that
            // isn't 3; anything else moves on one byte.
            if ((data[i] & 0xFF) != 0xFF || (b1 & 0xE0) != 0xE0 || b2 >> 4 == 15 || (b2 >> 2 & 3) == 3) {
                i++;
                continue;
            }
            // Version 3 is MPEG 1, 2 is MPEG 2, and the rest are read as MPEG 2.5, each with its
            // own rate and bitrate tables.
            int version = b1 >> 3 & 3;
            int[] rates = version == 3 ? new int[]{44100, 48000, 32000}
                    : version == 2 ? new int[]{22050, 24000, 16000} : new int[]{11025, 12000, 8000};
            int[] kbps = version == 3 ? new int[]{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
                    : new int[]{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
            rate = rates[b2 >> 2 & 3];
            int perFrame = version == 3 ? 1152 : 576;
            samples += perFrame;
            // The frame length is samples/8 times the bitrate over the rate, plus the padding bit:
            // at 8000 Hz and 96 kbps it is 72 * 96000 / 8000 = 864 bytes. Bitrate index 0 gives 0,
            // so at least one byte is always stepped.
            i += Math.max(1, perFrame / 8 * kbps[b2 >> 4] * 1000 / rate + (b2 >> 1 & 1));
        }
        // The last frame's rate is used: 14 frames of 576 samples at 8000 Hz give 8064 * 1000 /
        // 8000 = 1008 ms.
        return samples * 1000 / rate;
    }
}

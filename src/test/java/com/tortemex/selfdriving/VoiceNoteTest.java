/*
 * Drives the voice-note feature end to end on Robolectric: a simulated finger hold on the record
 * screen produces a take, and the take is then checked as a stored file, as a picture row and as
 * the hints on screen. Every test starts from a fresh device with a microphone installed, then
 * opens screens through AppHost and reads results back from ImagePool rows keyed by "shakey". The
 * hold helper is shared with other tests. The playback tests seed a picture with a ready note and
 * reuse its play length to know when playback must have ended.
 */
package com.tortemex.selfdriving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tortemex.selfdriving.utils.AppUtils;
import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;


/** Voice notes: recorded by holding the record button, encoded to MP3, kept and played. */
@RunWith(RobolectricTestRunner.class)
public class VoiceNoteTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test so that each one sees a new device and an installed microphone; the
     * record screens need both before they open.
     */
    @Before
    public void start() throws Exception {
        BackendTestSupport.newDevice();
        PhoneAudio.installMicrophone();
    }

    /** Holds a finger on the record button for the given real time, then lifts it. */
    static void hold(Activity record, long millis) throws Exception {
        // Lets the record screen settle before touching it, so the button has its size and
        // position when they are read.
        AppHost.wait(20);
        View button = record.findViewById(R.id.save_record_button);
        int[] at = new int[2];
        // getLocationInWindow gives the top-left corner; adding half the width and height aims at
        // the centre. For example, a button at (100, 400) that is 80 by 60 is pressed at (140,
        // 430).
        button.getLocationInWindow(at);
        float x = at[0] + button.getWidth() / 2f;
        float y = at[1] + button.getHeight() / 2f;
        // Both events share this down time, so the press and the release form one gesture and not
        // two unrelated touches.
        long down = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Sleeps in real time because the take's length is measured by the clock; a 1400 ms hold
        // must give an MP3 of at least 1400 ms.
        Thread.sleep(millis);
        record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppHost.wait(0);
    }

    /**
     * Opens the picture editor on the ImagePool row named by the given shakey.
     */
    private Activity editor(String shakey) throws Exception {
        return AppHost.start(new Intent(context, EditorPicsActivity.class).putExtra("shakey", shakey));
    }

    @Test
    public void aHeldTakeIsEncodedToMp3AndKeptOnThePicture() throws Exception {
        // A 1400 ms hold is stored as recordLength "1" and shown as "1''", which ties the stored
        // length to whole seconds of the hold.
        PicturesTest.picture("lake", TimeUtils.timestampFromDate(2015, 6, 16, 9, 0), "西湖", null);
        Activity editor = editor("lake");
        editor.findViewById(R.id.editor_record_button_zone).performClick();
        // The record screen is the activity that the editor's record zone starts, taken from the
        // editor rather than started directly, so that its result goes back to the editor.
        Activity record = AppHost.next(editor);
        hold(record, 1400);
        assertEquals("录音成功", ShadowToast.getTextOfLatestToast());
        record.findViewById(R.id.right_button_top_bar).performClick();
        // Hands the record screen's result to the editor, which is what writes recordPath and
        // recordLength into the "lake" row.
        AppHost.returnResult(editor, record);

        ImagePool.ImageItem row = ImagePool.getInstance(context).getItem("lake");
        File mp3 = new File(row.getValue("recordPath"));
        assertTrue(mp3.getName().endsWith(".mp3"));
        assertEquals("1", row.getValue("recordLength"));
        long millis = PhoneAudio.mp3Millis(mp3);
        assertTrue(millis + " ms", millis >= 1400);
        // The third argument is the allowed deviation, so any pitch from 420 to 460 passes.
        assertEquals(440, PhoneAudio.pitch(mp3), 20);
        assertEquals("点击播放录音", ((TextView) editor.findViewById(R.id.play_record_hint)).getText().toString());
        assertEquals("1''", ((TextView) editor.findViewById(R.id.record_length_hint)).getText().toString());
    }

    @Test
    public void aTakeUnderOneSecondIsRefusedAndNothingIsKept() throws Exception {
        PicturesTest.picture("lake", TimeUtils.timestampFromDate(2015, 6, 16, 9, 0), "西湖", null);
        // Records straight on SaveRecordActivity; the 300 ms hold below stays under the one-second
        // minimum.
        Activity record = AppHost.start(new Intent(context, SaveRecordActivity.class).putExtra("shakey", "lake"));
        hold(record, 300);
        assertEquals("时间太短，录音失败(录音必须大于1秒)", ShadowToast.getTextOfLatestToast());
        // Asks for a voice file path with the dummy name "x" only to find its parent directory;
        // that directory must be missing or empty after the refused take.
        File[] voices = new File(AppUtils.getExternalCacheFilePath(context, AppUtils.MEDIA_TYPE.MEDIA_VOICE, "x"))
                .getParentFile().listFiles();
        assertTrue(voices == null || voices.length == 0);
        record.findViewById(R.id.right_button_top_bar).performClick();
        // Leaving the screen with the top-bar button after a refused take must report
        // RESULT_CANCELED, and the row must keep no recordPath.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(record).getResultCode());
        assertNull(ImagePool.getInstance(context).getItem("lake").getValue("recordPath"));
    }

    /**
     * Returns the resource id that the view's background drawable was created from, so the asserts
     * can compare play and stop icons against R.drawable ids.
     */
    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The picture "lake" with a voice note that the player can open; returns how long it plays. */
    private long lakeWithAPlayableNote() throws Exception {
        // Writes a take straight into the row without recording and makes it playable; the
        // returned length in milliseconds tells the callers how long to wait for playback to end.
        ImagePool.ImageItem lake = PicturesTest.picture("lake", TimeUtils.timestampFromDate(2015, 6, 16, 9, 0), "西湖", null);
        String take = PhoneAudio.take();
        ImagePool.getInstance(context).updateItem(2, lake, "recordPath", take);
        ImagePool.getInstance(context).updateItem(2, lake, "recordLength", "1");
        PhoneAudio.playable(take);
        return PhoneAudio.mp3Millis(new File(take));
    }

    @Test
    public void theVoiceNotePlaysOnTheBrowseEditAndRecordScreens() throws Exception {
        long plays = lakeWithAPlayableNote();

        // Each of the three screens switches its icon to pause or stop on a click and back to play
        // once the note has played out; waiting the length plus 100 ms gives the end of playback
        // time to arrive.
        Activity browse = AppHost.start(new Intent(context, BrowsePicsActivity.class).putExtra("shakey", "lake"));
        browse.findViewById(R.id.paly_record_zone).performClick();
        assertEquals(R.drawable.pause_record_white, background(browse.findViewById(R.id.play_record)));
        AppHost.wait((int) plays + 100);
        assertEquals(R.drawable.play_record_white, background(browse.findViewById(R.id.play_record)));

        Activity editor = AppHost.start(new Intent(context, EditorPicsActivity.class).putExtra("shakey", "lake"));
        editor.findViewById(R.id.play_record_button_zone).performClick();
        assertEquals(R.drawable.stop_record_small, background(editor.findViewById(R.id.play_record_button)));
        AppHost.wait((int) plays + 100);
        assertEquals(R.drawable.play_record_small, background(editor.findViewById(R.id.play_record_button)));

        Activity record = AppHost.start(new Intent(context, SaveRecordActivity.class).putExtra("shakey", "lake"));
        record.findViewById(R.id.save_record_play_record_zone).performClick();
        assertEquals(R.drawable.stop_record_blue, background(record.findViewById(R.id.save_record_play_record_button)));
        AppHost.wait((int) plays + 100);
        assertEquals(R.drawable.play_record_blue, background(record.findViewById(R.id.save_record_play_record_button)));
    }

    @Test
    public void atTheEarANoteIsHeardInTheEarpieceUntilItEndsAndALeftScreenLetsGo() throws Exception {
        // Installs a proximity sensor so that holding the phone to the ear can be simulated before
        // any screen opens.
        PhoneAudio.installProximity();
        long plays = lakeWithAPlayableNote();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Each row pairs a screen class with the id of the view that starts playback on that
        // screen, so the same checks run on all three.
        Object[][] screens = {{BrowsePicsActivity.class, R.id.paly_record_zone},
                {EditorPicsActivity.class, R.id.play_record_button_zone},
                {SaveRecordActivity.class, R.id.save_record_play_record_zone}};
        for (Object[] screen : screens) {
            Activity playing = AppHost.start(new Intent(context, (Class<?>) screen[0]).putExtra("shakey", "lake"));
            playing.findViewById((Integer) screen[1]).performClick();
            // At the ear during playback, audio goes to the earpiece, shown by MODE_IN_CALL.
            PhoneAudio.atTheEar(true);
            assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
            AppHost.wait((int) plays + 100);
            // Still at the ear after the note ends, the mode must be back to MODE_NORMAL; the
            // screen's class name in the message tells which screen failed.
            PhoneAudio.atTheEar(true);
            assertEquals(screen[0].toString(), AudioManager.MODE_NORMAL, audio.getMode());

            // Reads the private player field before closing, because closing must leave the player
            // in the END state.
            MediaPlayer player = AppHost.field(playing, "mMediaPlayer");
            AppHost.close(playing);
            // The activity itself is the sensor listener, and closing it must unregister it.
            assertFalse(shadowOf(PhoneAudio.sensors()).hasListener((SensorEventListener) playing));
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    @Test
    public void aPhotoTakenFromTheMainScreenIsKeptWithItsVoiceNote() throws Exception {
        BackendTestSupport.signedIn();
        // Stores the position the main screen reads when it tags a photo with its place.
        context.getSharedPreferences("Location", 0).edit().putString("latitude", "30.2741")
                .putString("longitude", "120.1551").commit();
        Activity main = PicturesTest.startMain();
        main.findViewById(R.id.take_photo_button).performClick();
        // The camera intent's EXTRA_OUTPUT names the file the app expects; a prepared photo is
        // copied there before answering RESULT_OK, as a camera would do.
        Uri photo = shadowOf(main).peekNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(PhoneMedia.addPhoto("shot.jpg", 0x884422, null, null).toPath(), PhoneMedia.fileOf(photo).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        AppHost.answer(main, Activity.RESULT_OK, null);

        Locale phone = Locale.getDefault();
        // The record screen starts under a German default locale, which is where the photo's place
        // is written; the finally block restores the phone's locale even if the start fails, so
        // later tests are unaffected.
        Locale.setDefault(Locale.GERMANY); // a phone in German writes decimal commas
        Activity record;
        try {
            record = AppHost.next(main);
        } finally {
            Locale.setDefault(phone);
        }
        ExifInterface shotPlace = new ExifInterface(PhoneMedia.fileOf(photo).getPath());
        // EXIF keeps degrees, minutes and seconds as rationals with the seconds cut to whole
        // numbers: 30.2741 gives 30°, 0.2741×60 = 16.446 gives 16', and 0.446×60 = 26.76 gives
        // 26". Longitude 120.1551 gives 120°, 9' (9.306) and 18" (18.36).
        assertEquals("30/1,16/1,26/1", shotPlace.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals("120/1,9/1,18/1", shotPlace.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
        hold(record, 1400);
        record.findViewById(R.id.right_button_top_bar).performClick();
        // The result is handed back only after the save has made the record screen finish; handing
        // it back earlier would give no saved key.
        BackendTestSupport.waitUntil(record::isFinishing);
        AppHost.returnResult(main, record);

        // The new picture is found through the shakey the record screen returns as
        // "fileSavedShaKey".
        String shakey = shadowOf(record).getResultIntent().getStringExtra("fileSavedShaKey");
        ImagePool.ImageItem shot = ImagePool.getInstance(context).getItem(shakey);
        assertTrue(new File(shot.getValue("recordPath")).isFile());
        assertEquals("1", shot.getValue("recordLength"));
        assertTrue(new File(shot.getValue("detailPath")).isFile());
        assertTrue(AppHost.texts(main).toString(), AppHost.texts(main).contains("最近上传...(1张)"));
    }
}

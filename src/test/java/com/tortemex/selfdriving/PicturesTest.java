/*
 * Tests the picture jobs of the main screen under Robolectric, each starting from a new device
 * with a signed-in account. picture puts an item straight into the ImagePool, uploaded sends one
 * to the backend so it gets a picId, and onServer asks the backend whether a shakey is stored. The
 * import tests instead add photos to the phone's media and select them by day. The helpers pullIn,
 * dayRow, confirm and importDay click through the import and delete screens as a user does, and
 * AppHost.returnResult hands a finished screen's result back to its caller. Several tests clear
 * ImagePool.sInstance so that the pool is read again from storage and the saved state is checked,
 * not the cached one.
 */
package com.tortemex.selfdriving;

import static com.tortemex.selfdriving.PhoneAccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tortemex.selfdriving.model.request.CheckImageInfoRequest;
import com.tortemex.selfdriving.model.request.UploadPicRequest;
import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/** The picture jobs of My Pictures: import, browse, delete and edit. */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Uid of the signed-in account from signIn, needed by uploaded to build the upload request.
     */
    private String mUid;

    @Before
    public void signIn() throws Exception {
        BackendTestSupport.newDevice();
        mUid = BackendTestSupport.signedIn();
    }

    static Activity startMain() throws Exception {
        Activity main = AppHost.afterSplash();
        assertTrue(main instanceof MainActivity);
        return main;
    }

    /** A picture in the pool, as an import leaves it: a detail copy on disk and its time and place. */
    static ImagePool.ImageItem picture(String name, long time, String address, String comment) throws Exception {
        // The name's hash masked to its low 24 bits gives each name its own value for the photo,
        // in the same range as the literal values the other tests pass; the two nulls leave the
        // photo without a capture time or location.
        File photo = PhoneMedia.addPhoto(name + ".jpg", name.hashCode() & 0xFFFFFF, null, null);
        ImagePool.ImageItem item = new ImagePool.ImageItem();
        item.update("shakey", name);
        item.update("detailPath", photo.getPath());
        item.update("changedHandlyTime", String.valueOf(time));
        item.update("address", address);
        item.update("comment", comment);
        ImagePool.getInstance(RuntimeEnvironment.getApplication()).insertItem(2, item);
        return item;
    }

    /** Uploads the picture as the cloud sync does, so that it has its server id and URLs. */
    private ImagePool.ImageItem uploaded(ImagePool.ImageItem item) throws Exception {
        UploadPicRequest upload = new UploadPicRequest(mUid, item);
        // parseReturnAddPic applies the server's reply to the item, which is why picId is present
        // afterwards.
        upload.parseReturnAddPic(ImagePool.getInstance(context), (String) upload.doRequest());
        assertTrue(item.hasValue("picId"));
        return item;
    }

    private static boolean onServer(String shakey) throws Exception {
        CheckImageInfoRequest check = new CheckImageInfoRequest(RuntimeEnvironment.getApplication(), null, shakey);
        return check.checkImageExistInServer((String) check.doRequest());
    }

    /** The row of a select list whose day reads as given. */
    private static View dayRow(Activity screen, String day) {
        for (View time : AppHost.views(screen, R.id.time)) {
            if (((TextView) time).getText().toString().equals(day)) {
                // The day label sits two levels below its row, so the row is two parents up;
                // callers then find that row's own select button or image inside it. The error
                // lists every text on the screen to show which days were there.
                return (View) time.getParent().getParent();
            }
        }
        throw new AssertionError("no day " + day + " in " + AppHost.texts(screen));
    }

    /**
     * Joins year, month and day with hyphens to match a day row's label, for photos whose day
     * comes from the file date rather than from a literal.
     */
    private static String day(long time) {
        return TimeUtils.yearFromTimestamp(time) + "-" + TimeUtils.monthFromTimestamp(time) + "-"
                + TimeUtils.dayOfMonthFromTimestamp(time);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Activity pullIn(Activity main) throws Exception {
        main.findViewById(R.id.pull_imgs_top_bar).performClick();
        Activity pullIn = AppHost.next(main);
        // The day list loads after the screen opens; waiting for its select buttons keeps the
        // clicks from landing on an empty list.
        BackendTestSupport.waitUntil(() -> !AppHost.views(pullIn, R.id.select_button).isEmpty());
        return pullIn;
    }

    private static void confirm(Activity screen, int bottomButton) throws Exception {
        // Runs pending UI work so the latest selection has been applied before the top-bar button
        // is pressed.
        AppHost.wait(0);
        screen.findViewById(R.id.right_button_top_bar).performClick();
        // Gives the bottom bar time to appear. When nothing is selected it stays hidden, and the
        // screen is expected to finish without the bottom button.
        AppHost.wait(300);
        if (screen.findViewById(R.id.bottom_bar).getVisibility() == View.VISIBLE) {
            screen.findViewById(bottomButton).performClick();
        }
        BackendTestSupport.waitUntil(screen::isFinishing);
    }

    /** Imports a day's photos as the user does: 导入, the day's 全部选择, 完成; returns the import screen. */
    static Activity importDay(Activity main, String day) throws Exception {
        Activity pullIn = pullIn(main);
        dayRow(pullIn, day).findViewById(R.id.select_button).performClick();
        confirm(pullIn, R.id.pull_in_button_bottom);
        AppHost.returnResult(main, pullIn);
        return pullIn;
    }

    @Test
    public void photosAreImportedWithTheirTimeAndPlaceAndShownAsTheLastImport() throws Exception {
        // The lake and hill photos share a day but have opposite signs of latitude and longitude;
        // plain has no capture data, so its row comes from the file's modification date.
        File lake = PhoneMedia.addPhoto("lake.jpg", 0x3366CC, "2015:06:16 09:30:00", new double[]{30.25, 120.15});
        PhoneMedia.addPhoto("hill.jpg", 0x33CC66, "2015:06:16 15:00:00", new double[]{-33.45, -70.65});
        File plain = PhoneMedia.addPhoto("plain.jpg", 0xCC6633, null, null);
        Activity main = startMain();
        Activity pullIn = pullIn(main);
        // Selecting the whole day picks lake and hill, and tapping plain's image adds it, which
        // gives the three counted below.
        dayRow(pullIn, "2015-6-16").findViewById(R.id.select_button).performClick();
        dayRow(pullIn, day(plain.lastModified())).findViewById(R.id.img).performClick();
        AppHost.wait(0);
        assertTrue(AppHost.texts(pullIn).contains("已选中3张照片"));
        Spanned count = (Spanned) ((TextView) pullIn.findViewById(R.id.selected_nums_text)).getText();
        int words = context.getResources().getColor(R.color.pull_in_selected_nums_zone_text_color);
        // The first and the last character of the count are both checked for the count colour, so
        // a span covering only part of the text fails.
        for (int at : new int[]{0, count.length() - 1}) {
            assertEquals(words, count.getSpans(at, at + 1, ForegroundColorSpan.class)[0].getForegroundColor());
        }
        // Opens the bottom bar so that its button label can be read before confirm presses it.
        pullIn.findViewById(R.id.right_button_top_bar).performClick();
        assertEquals("导入3张图片", text(pullIn, R.id.pull_in_button_bottom));
        confirm(pullIn, R.id.pull_in_button_bottom);
        assertEquals(3, shadowOf(pullIn).getResultIntent().getIntExtra("pullInNums", 0));
        AppHost.returnResult(main, pullIn);
        assertTrue(AppHost.texts(main).toString(), AppHost.texts(main).contains("最近上传...(3张)"));

        // Dropping the cached pool makes getInstance read the stored rows, so the checks below see
        // what the import saved.
        ImagePool.sInstance = null;
        List<ImagePool.ImageItem> rows = ImagePool.getInstance(context).getImageItemList();
        assertEquals(3, rows.size());
        // The lake photo is expected as the last row; the hill row is found by its time instead of
        // by its position.
        ImagePool.ImageItem lakeRow = rows.get(rows.size() - 1);
        // exifTime holds the capture time as the string of the timestampFromDate value, here for
        // 2015-6-16 9:30.
        assertEquals(String.valueOf(TimeUtils.timestampFromDate(2015, 6, 16, 9, 30)), lakeRow.getValue("exifTime"));
        assertEquals(30.25, Double.parseDouble(lakeRow.getValue("latitude")), 0.001);
        assertEquals(120.15, Double.parseDouble(lakeRow.getValue("longitude")), 0.001);
        // The import keeps its own detail copy and leaves the phone's original file in place.
        assertTrue(new File(lakeRow.getValue("detailPath")).isFile());
        assertTrue(lake.isFile());
        String hillTime = String.valueOf(TimeUtils.timestampFromDate(2015, 6, 16, 15, 0));
        ImagePool.ImageItem hillRow = rows.stream().filter(row -> hillTime.equals(row.getValue("exifTime"))).findFirst().get();
        // The southern and western signs must survive the import, not only the magnitudes.
        assertEquals(-33.45, Double.parseDouble(hillRow.getValue("latitude")), 0.001);
        assertEquals(-70.65, Double.parseDouble(hillRow.getValue("longitude")), 0.001);
    }

    @Test
    public void withWifiUploadOnImportedPhotosGoUpOnceThePhoneIsOnWifi() throws Exception {
        // Sets wifiConfig to 1 in the personDetail preferences before the app starts, the state
        // the test name calls wifi upload on.
        context.getSharedPreferences("personDetail", 0).edit().putString("wifiConfig", "1").commit();
        PhoneMedia.addPhoto("lake.jpg", 0x3366CC, "2015:06:16 09:30:00", null);
        Activity main = startMain();
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected wifi one before the import, so the upload can start
        // right after it.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        importDay(main, "2015-6-16");
        String lake = ImagePool.getInstance(context).getImageItemList().get(0).getValue("shakey");
        // The only signal of the upload is the backend itself, so the test waits until it reports
        // the picture's shakey.
        BackendTestSupport.waitUntil(() -> onServer(lake));
    }

    @Test
    public void anImportedPhotoIsNotAddedTwiceAndAnEmptySelectionImportsNothing() throws Exception {
        PhoneMedia.addPhoto("lake.jpg", 0x3366CC, "2015:06:16 09:30:00", null);
        Activity main = startMain();
        importDay(main, "2015-6-16");
        // Importing the same day again must add nothing: pullInNums is 0, and the default of -1
        // tells a missing extra apart from a real zero.
        Activity again = importDay(main, "2015-6-16");
        assertEquals(0, shadowOf(again).getResultIntent().getIntExtra("pullInNums", -1));

        Activity none = pullIn(main);
        // Confirming with no selection must cancel the screen and leave the pool holding the
        // single imported photo.
        confirm(none, R.id.pull_in_button_bottom);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
        assertEquals(1, ImagePool.getInstance(context).getImageItemList().size());
    }

    @Test
    public void aTappedCellOpensFullScreenAndSwipingShowsTheOthers() throws Exception {
        long day = TimeUtils.timestampFromDate(2015, 6, 16, 9, 5);
        // Three pictures on one day, an hour apart: a at 9:05, b at 10:05 and c at 11:05.
        picture("a", day, "西湖", "湖边");
        picture("b", day + 3600000, "灵隐寺", "古寺");
        picture("c", day + 7200000, "龙井", "茶园");
        Activity main = startMain();
        // The grid lists the newest first (c, b, a), so cell 1 is b, shown as 2/3 with its place,
        // comment and time.
        AppHost.views(main, R.id.img).get(1).performClick();
        Activity browse = AppHost.next(main);
        assertEquals("2/3", text(browse, R.id.index_hint));
        assertEquals("灵隐寺", text(browse, R.id.location_browse));
        assertEquals("古寺", text(browse, R.id.comment_detail));
        // Minutes are not padded and two spaces separate date and time, so 10:05 reads 10:5.
        assertEquals("2015-6-16  10:5", text(browse, R.id.date));
        ((ViewPager) browse.findViewById(R.id.viewpager)).setCurrentItem(2);
        // Pager page 2 is the third and oldest picture, a.
        AppHost.wait(0);
        assertEquals("3/3", text(browse, R.id.index_hint));
        assertEquals("西湖", text(browse, R.id.location_browse));
        assertEquals("湖边", text(browse, R.id.comment_detail));
    }

    @Test
    public void selectedPicturesAreDeletedHereAndOnTheServer() throws Exception {
        long day = TimeUtils.timestampFromDate(2015, 6, 16, 9, 0);
        // online is uploaded and local is not, both on the 16th; kept is on the 18th and must
        // survive.
        ImagePool.ImageItem online = uploaded(picture("online", day, "西湖", null));
        picture("local", day + 60000, "西湖", null);
        picture("kept", TimeUtils.timestampFromDate(2015, 6, 18, 9, 0), "灵隐寺", null);
        String onlineFile = online.getValue("detailPath");
        Activity main = startMain();
        main.findViewById(R.id.delete_top_bar).performClick();
        Activity delete = AppHost.next(main);
        BackendTestSupport.waitUntil(() -> !AppHost.views(delete, R.id.select_button).isEmpty());
        // Selecting the 16th row picks both of that day's pictures, whatever their upload state.
        dayRow(delete, "2015-6-16").findViewById(R.id.select_button).performClick();
        AppHost.wait(0);
        assertEquals("删除2张图片", ((TextView) openBottomBar(delete).findViewById(R.id.delete_button_bottom)).getText().toString());
        confirm(delete, R.id.delete_button_bottom);
        AppHost.returnResult(main, delete);
        // Once the result is returned, the delete handler must no longer show its loading frames.
        assertFalse(AppHost.showsLoadingFrames(delete, "mDeletePicsHandler"));

        assertNull(ImagePool.getInstance(context).getItem("online"));
        assertNull(ImagePool.getInstance(context).getItem("local"));
        // The uploaded picture's detail file is deleted too, and the backend no longer knows its
        // shakey.
        assertFalse(new File(onlineFile).exists());
        assertFalse(onServer("online"));
        // Only kept remains, both on the main screen and in the stored pool read again below.
        assertEquals(1, AppHost.views(main, R.id.img).size());
        ImagePool.sInstance = null;
        assertEquals(1, ImagePool.getInstance(context).getImageItemList().size());
    }

    private static Activity openBottomBar(Activity screen) {
        // Shows the bottom bar so its button label can be read, and returns the same screen for
        // chaining.
        screen.findViewById(R.id.right_button_top_bar).performClick();
        return screen;
    }

    @Test
    public void deletingWithAnEmptyPoolIsRefused() throws Exception {
        Activity main = startMain();
        main.findViewById(R.id.delete_top_bar).performClick();
        // With nothing to delete, the main screen only shows a toast and starts no screen.
        assertEquals("还没有任何图片,请先导入图片", ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.next(main));
    }

    @Test
    public void theViewedPictureIsDeletedLocallyAtOnceAndOnTheServerFirstWhenUploaded() throws Exception {
        long day = TimeUtils.timestampFromDate(2015, 6, 16, 9, 0);
        // viewed is a minute newer than local, so with the newest first it is cell 0 and is the
        // one opened.
        uploaded(picture("viewed", day + 60000, "西湖", null));
        picture("local", day, "西湖", null);
        Activity main = startMain();
        AppHost.views(main, R.id.img).get(0).performClick();
        Activity browse = AppHost.next(main);
        browse.findViewById(R.id.more_button).performClick();
        browse.findViewById(R.id.delete_button).performClick();
        // The uploaded picture is deleted on the server first, so the test waits for it to leave
        // the pool and then checks the backend.
        BackendTestSupport.waitUntil(() -> ImagePool.getInstance(context).getItem("viewed") == null);
        assertFalse(onServer("viewed"));
        AppHost.wait(300);
        // After that delete and a short wait, the pager holds only local, shown as 1/1.
        assertEquals("1/1", text(browse, R.id.index_hint));

        browse.findViewById(R.id.more_button).performClick();
        browse.findViewById(R.id.delete_button).performClick();
        // local was never uploaded, so it leaves the pool at once without waiting, and deleting
        // the last picture closes the browse screen.
        assertNull(ImagePool.getInstance(context).getItem("local"));
        AppHost.wait(0);
        assertTrue(browse.isFinishing());
    }

    @Test
    public void thePictureWordsAndTimeAreEditedAndShown() throws Exception {
        picture("lake", TimeUtils.timestampFromDate(2015, 6, 16, 9, 0), "西湖", "湖边");
        Activity main = startMain();
        AppHost.views(main, R.id.img).get(0).performClick();
        Activity browse = AppHost.next(main);
        browse.findViewById(R.id.more_button).performClick();
        browse.findViewById(R.id.edit_button).performClick();
        Activity editor = AppHost.next(browse);

        StringBuilder words = new StringBuilder();
        // Thirteen copies of a ten-character phrase make 130 characters; the field keeps 120 and
        // the counter reads 120/120.
        for (int i = 0; i < 13; i++) {
            words.append("断桥残雪，夕阳西下。");
        }
        type(editor, R.id.comment_edittext, words.toString());
        assertEquals("120/120", text(editor, R.id.comment_textview_count));
        editor.findViewById(R.id.change_location_button).performClick();
        Activity place = AppHost.next(editor);
        // Leaving the place screen with back must not lose the typed comment.
        place.onBackPressed();
        AppHost.returnResult(editor, place);
        assertEquals(words.substring(0, 120), text(editor, R.id.comment_edittext));
        editor.findViewById(R.id.change_time_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.datepicker)).updateDate(2015, Calendar.JULY, 20);
        ((TimePicker) dialog.findViewById(R.id.timepicker)).setHour(18);
        ((TimePicker) dialog.findViewById(R.id.timepicker)).setMinute(30);
        // Calendar.JULY is month index 6, which is shown and stored as month 7 below; pressing OK
        // applies 2015-7-20 18:30.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.wait(0);
        // The save button is in the bar that the top-bar button opens.
        editor.findViewById(R.id.right_button_top_bar).performClick();
        editor.findViewById(R.id.save_pic_button).performClick();
        assertTrue(editor.isFinishing());
        AppHost.returnResult(browse, editor);

        assertEquals("2015-7-20  18:30", text(browse, R.id.date));
        assertEquals(words.substring(0, 120), text(browse, R.id.comment_detail));
        // Reading the pool again shows that the comment and the hand-set time were stored, not
        // only shown.
        ImagePool.sInstance = null;
        ImagePool.ImageItem row = ImagePool.getInstance(context).getItem("lake");
        assertEquals(words.substring(0, 120), row.getValue("comment"));
        assertEquals(String.valueOf(TimeUtils.timestampFromDate(2015, 7, 20, 18, 30)), row.getValue("changedHandlyTime"));
    }
}

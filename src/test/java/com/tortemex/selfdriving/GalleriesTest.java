/*
 * Tests the My Galleries screens end to end under Robolectric, for a signed-in user on a new
 * device backed by the backend replacement. Pictures enter the local pool through
 * PicturesTest.picture, and galleries through gallery(), which writes straight into GalleryPool;
 * the screens are then driven by clicks, with AppHost.next following each started activity. Server
 * state is arranged with the app's upload request classes and read back with the gallery info
 * request. row() rereads a gallery from a freshly built pool, and every key carries the user's id
 * so that tests never share keys on the replacement.
 */
package com.tortemex.selfdriving;

import static com.tortemex.selfdriving.PhoneAccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortemex.selfdriving.bean.GalleryInfoFromServer;
import com.tortemex.selfdriving.model.request.CheckGalleryInfoRequest;
import com.tortemex.selfdriving.model.request.UpdateGalleryImageListRequest;
import com.tortemex.selfdriving.model.request.UploadGalleryRequest;
import com.tortemex.selfdriving.model.request.UploadPicRequest;
import com.tortemex.selfdriving.utils.AppUtils;
import com.tortemex.selfdriving.utils.DefaultGalleryCoverCustomerInterface;
import com.tortemex.selfdriving.utils.GalleryPool;
import com.tortemex.selfdriving.utils.ImageFetcher;
import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.PreferenceUtil;
import com.tortemex.selfdriving.utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The gallery jobs of My Galleries: create, browse, preview, edit, upload, sync and delete. */
@RunWith(RobolectricTestRunner.class)
public class GalleriesTest {

    /**
     * One fixed moment for every picture and gallery, so the date and hour texts the tests expect
     * never change.
     */
    private static final long DAY = TimeUtils.timestampFromDate(2015, 6, 16, 9, 0);

    private final Context context = RuntimeEnvironment.getApplication();
    private String mUid;
    /** The keys of three pictures and two galleries, this test's own as their digests would be. */
    private String a, b, c, g1, g2;

    @Before
    public void start() throws Exception {
        BackendTestSupport.newDevice();
        mUid = BackendTestSupport.signedIn();
        // Each test signs in a newly registered user, so these uid-suffixed keys are new to the
        // replacement every time.
        a = "a-" + mUid;
        b = "b-" + mUid;
        c = "c-" + mUid;
        g1 = "g1-" + mUid;
        g2 = "g2-" + mUid;
    }

    /** Three pictures of one day, half an hour apart, at three places. */
    private void pictures() throws Exception {
        // With offsets of 1800000 ms (30 minutes) and 3600000 ms (one hour), a and b fall in the 9
        // o'clock hour and c in the 10 o'clock hour, which gives the browse screen its two hour
        // groups.
        PicturesTest.picture(a, DAY, "西湖", "湖边");
        PicturesTest.picture(b, DAY + 1800000, "灵隐寺", "古寺");
        PicturesTest.picture(c, DAY + 3600000, "龙井", "茶园");
    }

    /** A gallery in the pool, as a commit of the preview screen leaves it. */
    static GalleryPool.GalleryItem gallery(String key, String title, String... pics) {
        GalleryPool.GalleryItem gallery = new GalleryPool.GalleryItem();
        gallery.update("galleryKey", key);
        gallery.update("galleryTitle", title);
        gallery.update("galleryDigest", "一日游");
        gallery.update("galleryCreatedtime", String.valueOf(DAY));
        // Keys are joined with ##, e.g. a##b##c for three pictures; the count is the number of
        // keys and the cover is the first key, so at least one key is required or pics[0] throws.
        gallery.update("galleryPics", String.join("##", pics));
        gallery.update("galleryPicsNum", String.valueOf(pics.length));
        gallery.update("galleryCoverKey", pics[0]);
        gallery.update("changeInfoTime", "0");
        // Inserted straight into the pool singleton; no screen or server is involved.
        GalleryPool.getInstance(RuntimeEnvironment.getApplication()).insertItem(2, gallery);
        return gallery;
    }

    static Activity galleriesPage() throws Exception {
        Activity main = PicturesTest.startMain();
        // The gallery_zone tap switches the main screen to the galleries page, and the 100 ms wait
        // lets its grid fill.
        main.findViewById(R.id.gallery_zone).performClick();
        AppHost.wait(100);
        return main;
    }

    /** Taps the cell of the gallery with the given title. */
    static Activity open(Activity main, String title) throws Exception {
        // The title's grandparent is the cell that takes the tap; the first matching title wins,
        // and a missing title fails with the screen's texts.
        for (View text : AppHost.views(main, R.id.my_gallerys_grid_item_info_title)) {
            if (((TextView) text).getText().toString().equals(title)) {
                ((View) text.getParent().getParent()).performClick();
                return AppHost.next(main);
            }
        }
        throw new AssertionError("no gallery " + title + " in " + AppHost.texts(main));
    }

    /** The galleries page's own view with the id; the pictures page has views of the same ids. */
    private static View onGalleriesPage(Activity main, int id) {
        // Starts at the galleries grid and climbs through its parents until one contains the id,
        // so the match comes from the galleries page's subtree and not from the pictures page's
        // views with the same ids.
        View page = main.findViewById(R.id.gallery_grid_view);
        while (page.findViewById(id) == null) {
            page = (View) page.getParent();
        }
        return page.findViewById(id);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Activity bottomButton(Activity browse, int id) throws Exception {
        // more_button is tapped first, and then the button with the id; the activity it starts is
        // returned.
        browse.findViewById(R.id.more_button).performClick();
        browse.findViewById(id).performClick();
        return AppHost.next(browse);
    }

    /** Taps the select cell of the editor's cover grid showing the given picture. */
    private static void tapCover(Activity editor, int index) throws Exception {
        GridView covers = (GridView) editor.findViewById(R.id.select_cover_gridview);
        // The cover grid fills asynchronously; the wait requires the index-th child, counted from
        // 0, to exist and to have its click listener, since a tap before then would do nothing.
        BackendTestSupport.waitUntil(() -> {
            AppHost.wait(20);
            return covers.getChildCount() > index && covers.getChildAt(index).findViewById(R.id.img).hasOnClickListeners();
        });
        covers.getChildAt(index).findViewById(R.id.img).performClick();
    }

    /** Fills the gallery editor, previews and commits; returns the gallery screen that opens. */
    private static Activity commit(Activity editor, String title, String digest, int cover) throws Exception {
        type(editor, R.id.title_edittext, title);
        type(editor, R.id.digest_edittext, digest);
        tapCover(editor, cover);
        // The right top-bar button opens the preview, whose commit button then opens the gallery
        // screen.
        editor.findViewById(R.id.right_button_top_bar).performClick();
        Activity preview = AppHost.next(editor);
        preview.findViewById(R.id.commit_button).performClick();
        return AppHost.next(preview);
    }

    private static GalleryPool.GalleryItem row(String key) {
        // Clearing the static instance makes getInstance build a new pool, so the row reflects
        // what was stored and not the singleton the screens changed.
        GalleryPool.sInstance = null;
        return GalleryPool.getInstance(RuntimeEnvironment.getApplication()).getItem(key);
    }

    private void uploaded(ImagePool.ImageItem picture) throws Exception {
        UploadPicRequest upload = new UploadPicRequest(mUid, picture);
        upload.parseReturnAddPic(ImagePool.getInstance(context), (String) upload.doRequest());
    }

    private void uploaded(GalleryPool.GalleryItem gallery) throws Exception {
        UploadGalleryRequest create = new UploadGalleryRequest(context, null, mUid, gallery);
        // Parsing the reply into the pool records the server's answer on the local row, such as
        // the galleryId compared in the upload test.
        create.parseReturnUploadGallery(GalleryPool.getInstance(context), (String) create.doRequest());
    }

    /** The gallery as the server holds it, or null. */
    private GalleryInfoFromServer onServer(String key) throws Exception {
        CheckGalleryInfoRequest byKey = new CheckGalleryInfoRequest(context, null, key);
        // A gallery the server no longer holds parses to null, which the delete test checks.
        return byKey.parseCheckGalleryInfoReturn((String) byKey.doRequest());
    }

    @Test
    public void aGalleryIsCreatedFromSelectedPicturesWithATitleDigestAndCover() throws Exception {
        pictures();
        Activity main = galleriesPage();
        ((GridView) main.findViewById(R.id.gallery_grid_view)).getChildAt(0).performClick();
        // The grid's first cell starts gallery creation and opens the picture selection screen.
        Activity select = AppHost.next(main);
        BackendTestSupport.waitUntil(() -> !AppHost.views(select, R.id.select_button).isEmpty());
        // One tap on the first select button selects all three pictures, as the count text
        // confirms.
        AppHost.views(select, R.id.select_button).get(0).performClick();
        AppHost.wait(0);
        assertTrue(AppHost.texts(select).contains("已选中3张照片"));
        select.findViewById(R.id.right_button_top_bar).performClick();

        Activity editor = AppHost.next(select);
        // Eleven characters are typed as the title, but only the first ten show, so the title is
        // cut to ten; cover index 1 is b.
        Activity browse = commit(editor, "江南水乡的三日之旅啊啊", "湖光山色", 1);
        assertEquals("江南水乡的三日之旅啊", text(browse, R.id.gallery_title));
        assertEquals("3张", text(browse, R.id.pics_number));
        assertEquals("湖光山色", text(browse, R.id.digest));

        browse.findViewById(R.id.return_button).performClick();
        Activity mainAgain = AppHost.next(browse);
        AppHost.wait(100);
        List<String> texts = AppHost.texts(mainAgain);
        assertTrue(texts.toString(), texts.contains("江南水乡的三日之旅啊") && texts.contains("3张"));
        GalleryPool.GalleryItem row = GalleryPool.getInstance(context).getItemsList().get(0);
        // The gallery keeps its pictures in time order, and the cover key is b, from the cover tap
        // at index 1.
        assertEquals(a + "##" + b + "##" + c, row.getValue("galleryPics"));
        assertEquals(b, row.getValue("galleryCoverKey"));
    }

    @Test
    public void aGalleryNeedsPicturesInThePool() throws Exception {
        Activity main = galleriesPage();
        ((GridView) main.findViewById(R.id.gallery_grid_view)).getChildAt(0).performClick();
        assertEquals("还没有任何图片,请先导入图片", ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.next(main));
    }

    @Test
    public void aGalleryShowsItsPicturesByHourAndATappedOneOpensThePreview() throws Exception {
        pictures();
        gallery(g1, "湖山", a, b, c);
        // The browse texts include one header per hour, 9 and 10 o'clock, from the pictures'
        // times.
        Activity browse = open(galleriesPage(), "湖山");
        List<String> texts = AppHost.texts(browse);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(
                "湖山", "2015年6月16日", "3张", "一日游", "2015-6-16  9时", "2015-6-16  10时", "龙井 ")));
        // The second hour group holds only c, so tapping its first cell starts the preview with
        // c's key.
        ViewGroup secondHour = (ViewGroup) AppHost.views(browse, R.id.pics_list).get(1);
        ((ViewGroup) secondHour.getChildAt(0)).getChildAt(0).performClick();
        Intent preview = shadowOf(browse).getNextStartedActivity();
        assertEquals(PreShowGalleryActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(c, preview.getStringExtra("clickImageKey"));
    }

    @Test
    public void aGalleryThatTheSyncRemovedMeanwhileClosesItsScreen() throws Exception {
        pictures();
        gallery(g1, "湖山", a, b, c);
        Activity browse = open(galleriesPage(), "湖山");
        ((ViewGroup) ((ViewGroup) AppHost.views(browse, R.id.pics_list).get(0)).getChildAt(0)).getChildAt(0).performClick();
        // The preview opens on the first picture of the first hour.
        Activity preview = AppHost.next(browse);
        GalleryPool.getInstance(context).removeItem(2, g1); // gone on the server, as the sync finds
        preview.finish();
        // Coming back to the browse screen after its gallery has left the pool makes that screen
        // finish itself.
        AppHost.back(browse);
        assertTrue(browse.isFinishing());
    }

    /** Gives the picture a voice note, as the record screen does; returns its file. */
    private String withVoice(String key) throws Exception {
        String take = PhoneAudio.take();
        // Only the path and length are set, so the picture's change time stays as it was.
        ImagePool.getInstance(context).updateItem(2, ImagePool.getInstance(context).getItem(key), "recordPath", take);
        ImagePool.getInstance(context).updateItem(2, ImagePool.getInstance(context).getItem(key), "recordLength", "1");
        return take;
    }

    /** The preview of the gallery 湖山 of the three pictures, opened on the given one of its first hour. */
    private Activity preview(int index) throws Exception {
        // The first hour holds a and b, so index 0 opens a and index 1 opens b.
        gallery(g1, "湖山", a, b, c);
        Activity browse = open(galleriesPage(), "湖山");
        ViewGroup firstHour = (ViewGroup) AppHost.views(browse, R.id.pics_list).get(0);
        ((ViewGroup) firstHour.getChildAt(0)).getChildAt(index).performClick();
        Activity preview = AppHost.next(browse);
        AppHost.wait(100);
        return preview;
    }

    @Test
    public void thePreviewPagerAndStripStayInStep() throws Exception {
        pictures();
        withVoice(c);
        Activity preview = preview(1);
        ViewPager pager = (ViewPager) preview.findViewById(R.id.viewpager);
        // The hint counts from one, so pager index 1 reads 2/3.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3", text(preview, R.id.index_hint));
        assertEquals("灵隐寺", text(preview, R.id.location_textview));
        assertEquals("古寺", text(preview, R.id.comment_detail));

        ViewGroup strip = (ViewGroup) preview.findViewById(R.id.row);
        // Tapping strip child 2 moves the pager to c; c has a voice note, so its play zone shows,
        // and so does that strip cell's highlight.
        strip.getChildAt(2).performClick();
        AppHost.wait(100);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("3/3", text(preview, R.id.index_hint));
        assertEquals("龙井", text(preview, R.id.location_textview));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.play_record_zone).getVisibility());
        assertEquals(View.VISIBLE, strip.getChildAt(2).findViewById(R.id.gallery_item_background).getVisibility());

        // Moving the pager directly also moves the highlight: cell 0 now shows it and cell 2 hides
        // it.
        pager.setCurrentItem(0);
        AppHost.wait(100);
        assertEquals("1/3", text(preview, R.id.index_hint));
        assertEquals(View.VISIBLE, strip.getChildAt(0).findViewById(R.id.gallery_item_background).getVisibility());
        assertEquals(View.GONE, strip.getChildAt(2).findViewById(R.id.gallery_item_background).getVisibility());
    }

    @Test
    public void inThePreviewANoteAtTheEarTurnsTheScreenOffUntilTakenAwayAndALeftPreviewLetsGo() throws Exception {
        // The proximity sensor is installed before the preview opens, so the preview can register
        // with it.
        PhoneAudio.installProximity();
        pictures();
        PhoneAudio.playable(withVoice(a));
        Activity preview = preview(0);
        preview.findViewById(R.id.play_record_zone).performClick();
        // The private wake lock and player are read by field name, so these names must match the
        // activity's fields.
        PowerManager.WakeLock screenOff = AppHost.field(preview, "mWakeLock");
        // Near the ear the lock is held, which turns the screen off; taken away, the lock is
        // released.
        PhoneAudio.atTheEar(true);
        assertTrue(screenOff.isHeld());
        PhoneAudio.atTheEar(false);
        assertFalse(screenOff.isHeld());

        MediaPlayer player = AppHost.field(preview, "mMediaPlayer");
        // Closing the preview must unregister it from the sensor manager and release its player,
        // which the shadow reports as END.
        AppHost.close(preview);
        assertFalse(shadowOf(PhoneAudio.sensors()).hasListener((SensorEventListener) preview));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void picturesAreAddedToAndRemovedFromAGallery() throws Exception {
        pictures();
        gallery(g1, "湖山", a, b);
        Activity browse = open(galleriesPage(), "湖山");
        Activity select = bottomButton(browse, R.id.add_recmove_pic_button);
        // The select screen lists all three pool pictures, and the wait holds until every cell is
        // present.
        BackendTestSupport.waitUntil(() -> AppHost.views(select, R.id.img).size() == 3);
        List<View> cells = AppHost.views(select, R.id.img);
        // Tapping c and then a leaves the gallery holding b and c: with a and b already in it, the
        // taps add c and take a out.
        cells.get(2).performClick();
        AppHost.wait(0);
        assertTrue(AppHost.texts(select).contains("已选中1张照片"));
        cells.get(0).performClick();
        AppHost.wait(0);
        assertTrue(AppHost.texts(select).contains("已选中2张照片"));
        select.findViewById(R.id.right_button_top_bar).performClick();
        assertTrue(select.isFinishing());
        AppHost.back(browse);
        assertEquals("2张", text(browse, R.id.pics_number));
        GalleryPool.GalleryItem row = row(g1);
        assertEquals("2", row.getValue("galleryPicsNum"));
        assertEquals(b + "##" + c, row.getValue("galleryPics"));
        // Only checks that the change time is still a whole number.
        Long.parseLong(row.getValue("changeInfoTime"));
    }

    @Test
    public void aGallerysTitleDigestAndCoverAreEdited() throws Exception {
        pictures();
        gallery(g1, "湖山", a, b);
        Activity browse = open(galleriesPage(), "湖山");
        Activity editor = bottomButton(browse, R.id.editor_gallery_button);
        assertEquals("湖山", text(editor, R.id.title_edittext));
        // Cover index 1 selects b, as the stored cover key below shows.
        Activity browseAgain = commit(editor, "西湖边", "两处风景", 1);
        assertEquals("西湖边", text(browseAgain, R.id.gallery_title));
        assertEquals("两处风景", text(browseAgain, R.id.digest));
        GalleryPool.GalleryItem row = row(g1);
        assertEquals("西湖边", row.getValue("galleryTitle"));
        assertEquals("两处风景", row.getValue("galleryDigest"));
        assertEquals(b, row.getValue("galleryCoverKey"));
        Long.parseLong(row.getValue("changeInfoTime"));
    }

    @Test
    public void aGalleryIsUploadedWithItsPicturesAndTheShareScreenOpens() throws Exception {
        pictures();
        gallery(g1, "湖山", a, b);
        Activity browse = open(galleriesPage(), "湖山");
        browse.findViewById(R.id.share_button).performClick();
        // The share tap uploads the gallery first, so the wait holds until the share screen's
        // intent is recorded.
        BackendTestSupport.waitUntil(() -> shadowOf(browse).peekNextStartedActivity() != null);
        Intent share = shadowOf(browse).getNextStartedActivity();
        assertEquals(SharedActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(2, share.getIntExtra("shareType", 0));
        assertEquals("湖山", share.getStringExtra("title"));
        GalleryPool.GalleryItem row = row(g1);
        GalleryInfoFromServer server = onServer(g1);
        // The local row must carry the server's galleryId, and the server must hold both of the
        // gallery's pictures.
        assertEquals(String.valueOf(server.galleryId), row.getValue("galleryId"));
        assertEquals(server.shareUrl, share.getStringExtra("shareUrl"));
        assertEquals(2, server.picCount);

        // With loginStatus false, the same tap opens the login screen instead.
        PreferenceUtil.getInstance(context).saveBoolean("loginStatus", false);
        browse.findViewById(R.id.share_button).performClick();
        assertTrue(AppHost.next(browse) instanceof LoginActivity);
    }

    @Test
    public void openingMyGalleriesSyncsThemWithTheServerAndKeepsTheDownloadedCovers() throws Exception {
        pictures();
        ImagePool images = ImagePool.getInstance(context);
        // a and gallery g1 are uploaded and g1's picture list is set on the server; both are then
        // removed locally so that they exist only there.
        uploaded(images.getItem(a));
        GalleryPool pool = GalleryPool.getInstance(context);
        GalleryPool.GalleryItem remote = gallery(g1, "远方", a);
        uploaded(remote);
        UpdateGalleryImageListRequest pics = new UpdateGalleryImageListRequest(context, null, mUid,
                remote.getValue("galleryId"), new String[]{a});
        assertTrue(pics.updateSuccess((String) pics.doRequest()));
        pool.removeItem(2, g1);
        images.removeItem(2, a);
        GalleryPool.GalleryItem local = gallery(g2, "近处", b);
        // g2 is uploaded and then retitled locally with a change time a minute ahead, so the local
        // version is newer and must go up.
        uploaded(local);
        pool.updateItem(2, local, "galleryTitle", "近处风景");
        pool.updateItem(2, local, "changeInfoTime", String.valueOf(System.currentTimeMillis() + 60000));

        galleriesPage();
        // The cover thumbnail is saved in the thumb cache under a's key; the loop keeps the looper
        // running until the file has bytes.
        File cover = new File(AppUtils.getExternalCacheFilePath(context, AppUtils.MEDIA_TYPE.MEDIA_THUMB, a + ".thumb.jpg"));
        BackendTestSupport.waitUntil(() -> {
            AppHost.wait(20);
            return cover.length() > 0;
        });
        GalleryPool.GalleryItem down = row(g1);
        assertEquals("远方", down.getValue("galleryTitle"));
        assertEquals(a, down.getValue("galleryCoverKey"));
        assertEquals("1", down.getValue("galleryPicsNum"));
        assertEquals(String.valueOf(DAY), images.getItem(a).getValue("changeInfoTime")); // the server's modify time
        assertEquals("近处风景", onServer(g2).title);
    }

    @Test
    public void aCoverDownloadedFromItsUrlIsKeptOnTheGallery() throws Exception {
        pictures();
        ImagePool.ImageItem picture = ImagePool.getInstance(context).getItem(a);
        uploaded(picture);
        GalleryPool.GalleryItem gallery = gallery(g1, "湖山", a);
        // With galleryCoverUrl set to a's detailUrl, the fetcher downloads the cover and stores
        // its path on the row; the wait reads the pool until galleryCoverPath appears.
        GalleryPool.getInstance(context).updateItem(2, gallery, "galleryCoverUrl", picture.getValue("detailUrl"));
        new ImageFetcher(context).loadGalleryCoverImageURL(gallery, new ImageView(context), 40, 30,
                new DefaultGalleryCoverCustomerInterface(context));
        BackendTestSupport.waitUntil(() -> GalleryPool.getInstance(context).getItem(g1).hasValue("galleryCoverPath"));
        assertTrue(new File(row(g1).getValue("galleryCoverPath")).isFile());
    }

    @Test
    public void selectedGalleriesAreDeletedHereAndOnTheServer() throws Exception {
        pictures();
        // g1 is on the server and g2 only local; both are selected for deletion below.
        uploaded(gallery(g1, "湖山", a));
        gallery(g2, "茶园", c);
        Activity main = galleriesPage();
        onGalleriesPage(main, R.id.delete_top_bar).performClick();
        Activity delete = AppHost.next(main);
        GridView grid = (GridView) delete.findViewById(R.id.gallery_grid_view);
        // The delete grid fills asynchronously; the wait requires both cells, with the second one
        // clickable, before tapping.
        BackendTestSupport.waitUntil(() -> {
            AppHost.wait(20);
            return grid.getChildCount() == 2 && grid.getChildAt(1).hasOnClickListeners();
        });
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        // After both cells and the right button are tapped, the bottom button counts the two
        // galleries.
        delete.findViewById(R.id.right_button_top_bar).performClick();
        assertEquals("删除2个相册", text(delete, R.id.delete_button_bottom));
        delete.findViewById(R.id.delete_button_bottom).performClick();
        BackendTestSupport.waitUntil(delete::isFinishing);
        // The delete screen's result is handed back to the main screen, which must not be left
        // showing loading frames for its delete handler.
        AppHost.returnResult(main, delete);
        assertFalse(AppHost.showsLoadingFrames(delete, "mDeleteGalleryHandler"));
        AppHost.wait(100);
        // With both galleries gone, the grid's adapter holds a single item, and the pool and the
        // server no longer have g1.
        assertEquals(1, ((GridView) main.findViewById(R.id.gallery_grid_view)).getAdapter().getCount());
        assertTrue(GalleryPool.getInstance(context).getItemsList().isEmpty());
        assertNull(onServer(g1));
    }

    @Test
    public void deletingWithNoGalleriesIsRefused() throws Exception {
        Activity main = galleriesPage();
        // With no galleries, the delete tap shows a toast and starts no screen.
        onGalleriesPage(main, R.id.delete_top_bar).performClick();
        assertEquals("当前没有相册,请先添加相册", ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.next(main));
    }
}

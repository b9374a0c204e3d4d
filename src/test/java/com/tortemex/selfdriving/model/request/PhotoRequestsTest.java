/*
 * Runs the picture and gallery requests of the app against the test backend by calling doRequest
 * directly and feeding each reply to the request's own parse method. A picture is written,
 * uploaded, downloaded again through ImageFetcher and checked on the server. It then becomes the
 * cover and only member of a new gallery, which is renamed, listed, fetched and finally deleted.
 * ImagePool and GalleryPool are reset before each test so that rows from earlier tests cannot leak
 * in, and every account gets a fresh uid.
 */
package com.tortemex.selfdriving.model.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.tortemex.selfdriving.BackendTestSupport;
import com.tortemex.selfdriving.bean.GalleryInfoFromServer;
import com.tortemex.selfdriving.utils.DefaultDetailCustomerInterface;
import com.tortemex.selfdriving.utils.GalleryPool;
import com.tortemex.selfdriving.utils.ImageFetcher;
import com.tortemex.selfdriving.utils.ImagePool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/** The picture and gallery requests of /api/pic.php and /api/photo.php. */
@RunWith(RobolectricTestRunner.class)
public class PhotoRequestsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ImagePool images;
    private GalleryPool galleries;
    private String uid;

    @Before
    public void start() throws Exception {
        BackendTestSupport.startWithToken();
        // Clearing the singletons makes getInstance build new pools, so each test works only with
        // its own rows.
        ImagePool.sInstance = null;
        GalleryPool.sInstance = null;
        images = ImagePool.getInstance(context);
        galleries = GalleryPool.getInstance(context);
        uid = BackendTestSupport.newUserId();
    }

    /**
     * Writes a 40 by 30 blue JPEG to the cache and inserts a row pointing at it, with the fields
     * an upload sends.
     */
    private ImagePool.ImageItem picture(String shakey) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(context.getCacheDir(), shakey + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImagePool.ImageItem item = new ImagePool.ImageItem();
        item.update("shakey", shakey);
        item.update("detailPath", file.getPath());
        item.update("comment", "湖边日落");
        item.update("address", "西湖");
        item.update("changedHandlyTime", "1434441234000");
        images.insertItem(2, item);
        return item;
    }

    @Test
    public void aPictureIsUploadedDownloadedAgainAndGatheredIntoAGallery() throws Exception {
        ImagePool.ImageItem item = picture("sha-" + uid);
        UploadPicRequest upload = new UploadPicRequest(uid, item);
        // Parsing the upload reply writes picId and detailUrl into the row, and the served file
        // must match the local bytes.
        upload.parseReturnAddPic(images, (String) upload.doRequest());
        assertTrue(item.hasValue("picId"));
        try (InputStream served = new URL(item.getValue("detailUrl")).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(item.getValue("detailPath")).toPath()), served.readAllBytes());
        }
        byte[] uploaded = Files.readAllBytes(new File(item.getValue("detailPath")).toPath());
        // Removing detailPath makes ImageFetcher download the picture; the wait ends when a path
        // is set again and a bitmap is shown. That bitmap must keep the 40 pixel width and match
        // the uploaded bytes.
        item.update("detailPath", null);
        ImageView shown = new ImageView(context);
        new ImageFetcher(context).loadDetailImage(item, shown, 40, 30, new DefaultDetailCustomerInterface(context));
        BackendTestSupport.waitUntil(() -> item.hasValue("detailPath") && shown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown.getDrawable()).getBitmap() != null);
        assertEquals(40, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        assertArrayEquals(uploaded, Files.readAllBytes(new File(item.getValue("detailPath")).toPath()));

        CheckImageInfoRequest check = new CheckImageInfoRequest(context, null, item.getValue("shakey"));
        assertTrue(check.checkImageExistInServer((String) check.doRequest()));

        GalleryPool.GalleryItem gallery = new GalleryPool.GalleryItem();
        gallery.update("galleryKey", "gallery-" + uid);
        gallery.update("galleryTitle", "江南之行");
        gallery.update("galleryCoverKey", item.getValue("shakey"));
        gallery.update("galleryCreatedtime", "1434441234000");
        galleries.insertItem(2, gallery);
        UploadGalleryRequest create = new UploadGalleryRequest(context, null, uid, gallery);
        // Creating the gallery fills in galleryId, and the cover URL resolves to the cover
        // picture's detailUrl.
        create.parseReturnUploadGallery(galleries, (String) create.doRequest());
        String galleryId = gallery.getValue("galleryId");
        assertEquals(item.getValue("detailUrl"), gallery.getValue("galleryCoverUrl"));

        UpdateGalleryImageListRequest setPictures = new UpdateGalleryImageListRequest(context, null, uid, galleryId,
                new String[]{item.getValue("shakey")});
        // The gallery's picture list is replaced by this one-element array, and the title is then
        // changed on the server.
        assertTrue(setPictures.updateSuccess((String) setPictures.doRequest()));
        gallery.update("galleryTitle", "江南之旅");
        UpdateGalleryInfoRequest rename = new UpdateGalleryInfoRequest(context, null, uid, gallery);
        assertTrue(rename.parseUpdateGalleryInfoReturn((String) rename.doRequest()));

        GetUserGallerysRequest mine = new GetUserGallerysRequest(context, null, uid);
        // The server lists one gallery, with the new title and a count of one picture.
        List<GalleryInfoFromServer> list = mine.parseReturnGetGalleryList((String) mine.doRequest());
        assertEquals(1, list.size());
        assertEquals("江南之旅", list.get(0).title);
        assertEquals(1, list.get(0).picCount);
        GetGalleryImagesListRequest pictures = new GetGalleryImagesListRequest(context, null, gallery);
        // Parsing the image list into the pool writes the count as the string "1".
        pictures.parseGetGalleryImagesListReturn(galleries, 2, (String) pictures.doRequest());
        assertEquals("1", galleries.getItem("gallery-" + uid).getValue("galleryPicsNum"));

        CheckGalleryInfoRequest byKey = new CheckGalleryInfoRequest(context, null, "gallery-" + uid);
        // Looking the gallery up by its key gives the same id as the creation did.
        assertEquals(Integer.parseInt(galleryId), byKey.parseCheckGalleryInfoReturn((String) byKey.doRequest()).galleryId);
        DeleteGalleryRequest delete = new DeleteGalleryRequest(context, null, uid, galleryId);
        assertTrue(delete.isDeleteServerSuccess((String) delete.doRequest()));
        // After the delete, the lookup by key gives null and a second delete is reported as
        // failed.
        assertNull(byKey.parseCheckGalleryInfoReturn((String) byKey.doRequest()));
        assertFalse(delete.isDeleteServerSuccess((String) delete.doRequest()));
    }
}

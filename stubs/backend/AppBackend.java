/*
 * Part of the small working replacement for the app's backend: devices and their tokens, users,
 * SMS codes, pictures, galleries and uploaded files, all in memory, and the answers of
 * /api/system.php, /api/user.php, /ziyou/api/user.php, /api/photo.php and /api/pic.php computed
 * from them.
 */
package backend;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;
import backend.BackendServer.Upload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class AppBackend {

    /** The third-party name and key fields of sign-in types 2 (Weibo), 3 (QQ) and 4 (WeChat). */
    private static final Map<String, String[]> THIRD_PARTY_FIELDS = new HashMap<String, String[]>();

    static {
        THIRD_PARTY_FIELDS.put("2", new String[]{"weiboname", "weibokey"});
        THIRD_PARTY_FIELDS.put("3", new String[]{"qqname", "qqkey"});
        THIRD_PARTY_FIELDS.put("4", new String[]{"weixinname", "weixinkey"});
    }

    private static class User {
        int id;
        String phone;
        String passHash;
        String nickname = "";
        String gender = "0";
        String avatar = "";
        String province = "";
        String city = "";
        String county = "";
        String picConfig = "1";
        String wifiConfig = "1";
        String notificationStatus = "1";
        int shares;
        final Map<String, String> thirdKeys = new HashMap<String, String>();
        final Map<String, String> thirdNames = new HashMap<String, String>();
    }

    private static class Picture {
        int id;
        int uid;
        String pickey;
        String essay = "";
        String position = "";
        String latitude = "";
        String longitude = "";
        String shootTime;
        String appModifyTime;
        String voiceModifyTime;
        String uploadTime;
        int playtime;
        String picUrl = "";
        String voiceUrl = "";
    }

    private static class Gallery {
        int id;
        int uid;
        String galleryKey = "";
        String title = "";
        String essay = "";
        String coverPicKey = "";
        String createTime;
        String appModifyTime;
        List<Integer> picIds = new ArrayList<Integer>();
    }

    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, String> mTokensByUuid = new HashMap<String, String>();
    private final Set<String> mTokens = new HashSet<String>();
    private final Map<String, String> mLoggedInPhoneByToken = new HashMap<String, String>();
    private final Map<String, String[]> mCodesByPhone = new HashMap<String, String[]>();
    private final Set<String> mVerifiedPhones = new HashSet<String>();
    private final Map<Integer, User> mUsers = new LinkedHashMap<Integer, User>();
    private final Map<Integer, Picture> mPictures = new LinkedHashMap<Integer, Picture>();
    private final Map<Integer, Gallery> mGalleries = new LinkedHashMap<Integer, Gallery>();
    private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
    private final Map<String, String> mShareRule = new LinkedHashMap<String, String>();
    private final String mAreaList;
    private final Map<String, String> mAreaNames = new HashMap<String, String>();
    private int mNextId = 1;

    AppBackend() throws IOException {
        String dir = System.getProperty("backend.dir", "stubs");
        mAreaList = new String(Files.readAllBytes(Paths.get(dir, "areas.json")), StandardCharsets.UTF_8);
        try {
            collectAreaNames(new JSONArray(mAreaList));
        } catch (JSONException e) {
            throw new IOException("areas.json: " + e.getMessage());
        }
        // The app fills {nickname}, {time} and {address} into the titles only.
        mShareRule.put("defaultTitlePic", "{nickname}的自驾游照片：{address} {time}");
        mShareRule.put("defaultContentPic", "来自自驾游相册的照片");
        mShareRule.put("defaultSummaryPic", "来自自驾游相册");
        mShareRule.put("defaultTitleGroup", "{nickname}的自驾游画集");
        mShareRule.put("defaultContentGroup", "来自自驾游相册的画集");
        mShareRule.put("defaultSummaryGroup", "来自自驾游相册");
    }

    private void collectAreaNames(JSONArray areas) throws JSONException {
        for (int i = 0; i < areas.length(); i++) {
            JSONObject area = areas.getJSONObject(i);
            mAreaNames.put(area.getString("code"), area.getString("name"));
            for (String children : new String[]{"city", "county"}) {
                if (area.optJSONArray(children) != null) {
                    collectAreaNames(area.getJSONArray(children));
                }
            }
        }
    }

    synchronized Reply handle(Request request) throws JSONException {
        String m = request.get("m");
        if (request.path.startsWith("/files/")) {
            byte[] file = mFiles.get(request.path);
            return file == null ? notFound() : new Reply(200, request.path.endsWith(".mp3") ? "audio/mpeg" : "image/jpeg", file);
        }
        if (request.path.equals("/welcome.html") || request.path.startsWith("/share/")) {
            return page(request.path);
        }
        boolean tokenFree = "/api/system.php".equals(request.path)
                && ("init".equals(m) || "getWelcome".equals(m) || "getShareRule".equals(m));
        if (!tokenFree && !mTokens.contains(request.params.get("token"))) {
            return Reply.json(403, fail("unknown token").toString());
        }
        JSONObject answer;
        switch (request.path + "?" + m) {
            case "/api/system.php?init": answer = init(request); break;
            case "/api/system.php?getWelcome": answer = ok(new JSONArray().put(new JSONObject().put("content", BackendServer.FILE_HOST + "/welcome.html"))); break;
            case "/api/system.php?getShareRule": answer = ok(new JSONArray().put(new JSONObject(mShareRule))).put("flag", "true"); break;
            case "/api/system.php?getarealist": return Reply.json(200, mAreaList);
            case "/api/system.php?getarea": answer = getArea(request); break;
            case "/api/user.php?getinfo": answer = getInfo(request); break;
            case "/api/user.php?login": answer = login(request); break;
            case "/api/user.php?getcode": answer = getCode(request); break;
            case "/api/user.php?checkcode": answer = checkCode(request); break;
            case "/api/user.php?reg": answer = register(request); break;
            case "/api/user.php?getpass": answer = resetPassword(request); break;
            case "/api/user.php?bind": answer = request.get("upass") == null ? changePhone(request) : bind(request); break;
            case "/api/user.php?upinfo": answer = updateInfo(request); break;
            case "/api/user.php?share": answer = share(request); break;
            case "/ziyou/api/user.php?avator": answer = avatar(request); break;
            case "/api/photo.php?getpiclist": answer = pictureList(userPictures(request.get("uid"))); break;
            case "/api/photo.php?getpic": answer = getPicture(request); break;
            case "/api/photo.php?getmyphoto": answer = myGalleries(request); break;
            case "/api/photo.php?getphotobykey": answer = galleryByKey(request); break;
            case "/api/photo.php?addmyphoto": answer = addGallery(request); break;
            case "/api/photo.php?upmyphoto": answer = updateGallery(request); break;
            case "/api/photo.php?delmyphoto": answer = deleteGallery(request); break;
            case "/api/photo.php?upphotolist": answer = setGalleryPictures(request); break;
            case "/api/photo.php?getlist": answer = galleryPictures(request); break;
            case "/api/pic.php?addpic": answer = addPicture(request); break;
            case "/api/pic.php?uppic": answer = updatePicture(request); break;
            case "/api/pic.php?delmypic": answer = deletePicture(request); break;
            default: return notFound();
        }
        return Reply.json(200, answer.toString());
    }

    private static Reply notFound() {
        return Reply.json(404, "{\"status\":\"false\",\"msg\":\"not found\"}");
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("msg", "ok").put("status", "true").put("data", data);
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("msg", msg).put("status", "false");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String orDefault(String value, String otherwise) {
        return value == null ? otherwise : value;
    }

    // ---- /api/system.php

    private JSONObject init(Request request) throws JSONException {
        String uuid = request.get("uuid");
        if (uuid == null) {
            return fail("uuid missing");
        }
        String token = mTokensByUuid.get(uuid);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            mTokensByUuid.put(uuid, token);
            mTokens.add(token);
        }
        return ok(new JSONArray().put(new JSONObject().put("token", token)));
    }

    private JSONObject getArea(Request request) throws JSONException {
        String name = mAreaNames.get(request.get("area"));
        return name == null ? fail("unknown area") : ok(name);
    }

    // ---- /api/user.php

    private User userById(String uid) {
        try {
            return uid == null ? null : mUsers.get(Integer.valueOf(uid));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private User userByPhone(String phone) {
        for (User user : mUsers.values()) {
            if (user.phone.equals(phone)) {
                return user;
            }
        }
        return null;
    }

    private User userByThirdKey(String utype, String key) {
        for (User user : mUsers.values()) {
            if (key != null && key.equals(user.thirdKeys.get(utype))) {
                return user;
            }
        }
        return null;
    }

    private JSONObject getInfo(Request request) throws JSONException {
        String utype = request.get("utype");
        User user = "1".equals(utype) ? userByPhone(request.get("ukey")) : userByThirdKey(utype, request.get("ukey"));
        if (user == null) {
            return fail("用户不存在");
        }
        JSONObject info = new JSONObject().put("phone", user.phone).put("userInfo", String.valueOf(user.id))
                .put("nickname", user.nickname).put("avatar", user.avatar).put("gender", user.gender)
                .put("province", user.province).put("city", user.city).put("county", user.county)
                .put("picConfig", user.picConfig).put("wifiConfig", user.wifiConfig)
                .put("notificationStatus", user.notificationStatus);
        return ok(new JSONArray().put(info));
    }

    private JSONObject login(Request request) throws JSONException {
        User user = userByPhone(request.get("uname"));
        if (user == null || !user.passHash.equals(request.get("upass"))) {
            return fail("用户名或密码错误");
        }
        mLoggedInPhoneByToken.put(request.get("token"), user.phone);
        return ok(new JSONArray());
    }

    private JSONObject getCode(Request request) throws JSONException {
        String phone = request.get("uphone");
        if (phone == null) {
            return fail("phone missing");
        }
        String code = String.format("%06d", mRandom.nextInt(1000000));
        String smssid = UUID.randomUUID().toString();
        mCodesByPhone.put(phone, new String[]{code, smssid});
        return ok(new JSONArray().put(new JSONObject().put("code", code).put("smssid", smssid)));
    }

    private JSONObject checkCode(Request request) throws JSONException {
        String phone = request.get("uphone");
        String[] sent = mCodesByPhone.get(phone);
        if (sent == null || !sent[0].equals(request.get("code")) || !sent[1].equals(request.get("smssid"))) {
            return fail("验证码错误");
        }
        mCodesByPhone.remove(phone);
        mVerifiedPhones.add(request.get("token") + "|" + phone);
        return ok(new JSONArray());
    }

    private void linkThirdParty(User user, Request request) {
        String[] fields = THIRD_PARTY_FIELDS.get(request.get("utype"));
        if (fields != null && request.get(fields[1]) != null) {
            user.thirdKeys.put(request.get("utype"), request.get(fields[1]));
            user.thirdNames.put(request.get("utype"), orDefault(request.get(fields[0]), ""));
        }
    }

    private JSONObject register(Request request) throws JSONException {
        String phone = request.get("uphone");
        if (!mVerifiedPhones.contains(request.get("token") + "|" + phone)) {
            return fail("手机号未验证");
        }
        if (userByPhone(phone) != null || request.get("upass") == null) {
            return fail("注册失败");
        }
        User user = new User();
        user.id = mNextId++;
        user.phone = phone;
        user.passHash = request.get("upass");
        user.nickname = orDefault(request.get("uname"), "");
        linkThirdParty(user, request);
        mUsers.put(user.id, user);
        return ok(new JSONArray());
    }

    private JSONObject resetPassword(Request request) throws JSONException {
        String token = request.get("token");
        String phone = request.get("uphone");
        User user = userByPhone(phone);
        boolean allowed = mVerifiedPhones.contains(token + "|" + phone) || phone != null && phone.equals(mLoggedInPhoneByToken.get(token));
        if (user == null || !allowed || request.get("upass") == null) {
            return fail("修改密码失败");
        }
        user.passHash = request.get("upass");
        return ok(new JSONArray());
    }

    /** Links a third-party account to the phone account whose password is given. */
    private JSONObject bind(Request request) throws JSONException {
        User user = userByPhone(request.get("uphone"));
        String[] fields = THIRD_PARTY_FIELDS.get(request.get("utype"));
        if (user == null || !user.passHash.equals(request.get("upass")) || fields == null || request.get(fields[1]) == null) {
            return fail("关联失败");
        }
        linkThirdParty(user, request);
        return ok(new JSONArray());
    }

    /** Gives the user the new phone number that this device has verified. */
    private JSONObject changePhone(Request request) throws JSONException {
        User user = userById(request.get("uid"));
        String phone = request.get("uphone");
        if (user == null || !mVerifiedPhones.contains(request.get("token") + "|" + phone) || userByPhone(phone) != null) {
            return fail("更换手机号失败");
        }
        user.phone = phone;
        return ok(phone);
    }

    private JSONObject updateInfo(Request request) throws JSONException {
        User user = userById(request.get("uid"));
        if (user == null) {
            return fail("用户不存在");
        }
        user.nickname = orDefault(request.get("uname"), user.nickname);
        user.gender = orDefault(request.get("gender"), user.gender);
        if (request.get("province") != null) {
            user.province = orDefault(mAreaNames.get(request.get("province")), "");
            user.city = orDefault(mAreaNames.get(request.get("city")), "");
            user.county = orDefault(mAreaNames.get(request.get("county")), "");
        }
        user.picConfig = orDefault(request.get("picConfig"), user.picConfig);
        user.wifiConfig = orDefault(request.get("wifiConfig"), user.wifiConfig);
        user.notificationStatus = orDefault(request.get("notificationStatus"), user.notificationStatus);
        return ok("ok");
    }

    private JSONObject share(Request request) throws JSONException {
        User user = userById(request.get("uid"));
        if (user == null) {
            return fail("用户不存在");
        }
        user.shares++;
        return ok(new JSONArray().put(new JSONObject().put("count", user.shares)));
    }

    private String store(String path, Upload upload) {
        mFiles.put(path, upload.data);
        return BackendServer.FILE_HOST + path;
    }

    private JSONObject avatar(Request request) throws JSONException {
        User user = userById(request.get("uid"));
        if (user == null || request.files.isEmpty()) {
            return fail("上传失败");
        }
        user.avatar = store("/files/avatar/" + user.id + "-" + mNextId++ + ".jpg", request.files.values().iterator().next());
        return ok(new JSONArray().put(new JSONObject().put("avatorUrl", user.avatar)));
    }

    // ---- pictures

    private JSONObject pictureJson(Picture picture) throws JSONException {
        return new JSONObject().put("id", picture.id).put("userInfo", picture.uid).put("uri", picture.picUrl)
                .put("originalUri", picture.picUrl).put("thumbUri", picture.picUrl)
                .put("shareUri", BackendServer.FILE_HOST + "/share/pic/" + picture.id)
                .put("voiceUri", picture.voiceUrl).put("shootTime", picture.shootTime).put("essay", picture.essay)
                .put("latitude", picture.latitude).put("longitude", picture.longitude).put("position", picture.position)
                .put("uploadTime", picture.uploadTime).put("appModifyTime", picture.appModifyTime)
                .put("pickey", picture.pickey).put("playtime", picture.playtime)
                .put("voiceModifyTime", picture.voiceModifyTime);
    }

    private List<Picture> userPictures(String uid) {
        List<Picture> pictures = new ArrayList<Picture>();
        for (Picture picture : mPictures.values()) {
            if (String.valueOf(picture.uid).equals(uid)) {
                pictures.add(picture);
            }
        }
        return pictures;
    }

    private JSONObject pictureList(List<Picture> pictures) throws JSONException {
        if (pictures.isEmpty()) {
            return fail("没有照片");
        }
        JSONArray list = new JSONArray();
        for (Picture picture : pictures) {
            list.put(pictureJson(picture));
        }
        return ok(list);
    }

    private Picture pictureByKey(String pickey) {
        for (Picture picture : mPictures.values()) {
            if (picture.pickey.equals(pickey)) {
                return picture;
            }
        }
        return null;
    }

    private JSONObject getPicture(Request request) throws JSONException {
        Picture picture = pictureByKey(request.get("pickey"));
        return picture == null ? fail("照片不存在") : ok(pictureJson(picture));
    }

    /** Takes the fields and files the request sends; the voice time comes as voiceModityTime. */
    private void fillPicture(Picture picture, Request request) {
        picture.essay = orDefault(request.get("essay"), picture.essay);
        picture.position = orDefault(request.get("position"), picture.position);
        picture.latitude = orDefault(request.get("latitude"), picture.latitude);
        picture.longitude = orDefault(request.get("longitude"), picture.longitude);
        picture.shootTime = orDefault(request.get("shootTime"), orDefault(picture.shootTime, now()));
        picture.appModifyTime = orDefault(request.get("appModifyTime"), orDefault(picture.appModifyTime, picture.shootTime));
        picture.voiceModifyTime = orDefault(request.get("voiceModityTime"), orDefault(picture.voiceModifyTime, picture.shootTime));
        if (request.get("playtime") != null) {
            picture.playtime = Integer.parseInt(request.get("playtime"));
        }
        if (request.files.containsKey("pic")) {
            picture.picUrl = store("/files/pic/" + picture.id + "-" + mNextId++ + ".jpg", request.files.get("pic"));
        }
        if (request.files.containsKey("video")) {
            Upload voice = request.files.get("video");
            picture.voiceUrl = store("/files/voice/" + picture.id + "-" + mNextId++ + "/" + voice.fileName, voice);
        }
    }

    private JSONObject addPicture(Request request) throws JSONException {
        User user = userById(request.get("uid"));
        if (user == null || request.get("pickey") == null || !request.files.containsKey("pic")) {
            return fail("上传失败");
        }
        Picture picture = null;
        for (Picture existing : userPictures(request.get("uid"))) {
            if (existing.pickey.equals(request.get("pickey"))) {
                picture = existing;
            }
        }
        if (picture == null) {
            picture = new Picture();
            picture.id = mNextId++;
            picture.uid = user.id;
            picture.pickey = request.get("pickey");
            picture.uploadTime = now();
            mPictures.put(picture.id, picture);
        }
        fillPicture(picture, request);
        return ok(new JSONArray().put(pictureJson(picture)));
    }

    private Picture ownPicture(Request request) {
        try {
            Picture picture = mPictures.get(Integer.valueOf(request.get("pid")));
            return picture != null && String.valueOf(picture.uid).equals(request.get("uid")) ? picture : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JSONObject updatePicture(Request request) throws JSONException {
        Picture picture = ownPicture(request);
        if (picture == null) {
            return fail("照片不存在");
        }
        fillPicture(picture, request);
        return ok(new JSONArray().put(pictureJson(picture)));
    }

    private JSONObject deletePicture(Request request) throws JSONException {
        Picture picture = ownPicture(request);
        if (picture == null) {
            return fail("删除失败");
        }
        mPictures.remove(picture.id);
        for (Gallery gallery : mGalleries.values()) {
            gallery.picIds.remove(Integer.valueOf(picture.id));
        }
        return ok(new JSONArray());
    }

    // ---- galleries

    private JSONObject galleryJson(Gallery gallery) throws JSONException {
        Picture cover = pictureByKey(gallery.coverPicKey);
        return new JSONObject().put("id", gallery.id).put("shareUri", BackendServer.FILE_HOST + "/share/gallery/" + gallery.id)
                .put("galleryKey", gallery.galleryKey).put("userInfo", gallery.uid).put("title", gallery.title)
                .put("essay", gallery.essay).put("coverPicKey", gallery.coverPicKey)
                .put("coverImage", cover == null ? "" : cover.picUrl).put("picCount", gallery.picIds.size())
                .put("createTime", gallery.createTime).put("appModifyTime", gallery.appModifyTime);
    }

    private JSONObject myGalleries(Request request) throws JSONException {
        JSONArray list = new JSONArray();
        for (Gallery gallery : mGalleries.values()) {
            if (String.valueOf(gallery.uid).equals(request.get("uid"))) {
                list.put(galleryJson(gallery));
            }
        }
        return list.length() == 0 ? fail("没有画集") : ok(list);
    }

    private Gallery galleryByKey(String galleryKey) {
        for (Gallery gallery : mGalleries.values()) {
            if (gallery.galleryKey.equals(galleryKey)) {
                return gallery;
            }
        }
        return null;
    }

    private JSONObject galleryByKey(Request request) throws JSONException {
        Gallery gallery = galleryByKey(request.get("galleryKey"));
        return gallery == null ? fail("画集不存在") : ok(galleryJson(gallery));
    }

    private void fillGallery(Gallery gallery, Request request) {
        gallery.title = orDefault(request.get("title"), gallery.title);
        gallery.essay = orDefault(request.get("essay"), gallery.essay);
        gallery.coverPicKey = orDefault(request.get("coverPicKey"), gallery.coverPicKey);
        gallery.createTime = orDefault(request.get("createTime"), orDefault(gallery.createTime, now()));
        gallery.appModifyTime = orDefault(request.get("appModifyTime"), orDefault(gallery.appModifyTime, gallery.createTime));
    }

    private JSONObject addGallery(Request request) throws JSONException {
        User user = userById(request.get("uid"));
        if (user == null) {
            return fail("创建画集失败");
        }
        Gallery gallery = request.get("galleryKey") == null ? null : galleryByKey(request.get("galleryKey"));
        if (gallery == null || gallery.uid != user.id) {
            gallery = new Gallery();
            gallery.id = mNextId++;
            gallery.uid = user.id;
            gallery.galleryKey = orDefault(request.get("galleryKey"), UUID.randomUUID().toString());
            mGalleries.put(gallery.id, gallery);
        }
        fillGallery(gallery, request);
        JSONObject created = galleryJson(gallery);
        return ok(new JSONArray().put(new JSONObject().put("id", gallery.id)
                .put("shareUri", created.getString("shareUri")).put("coverImage", created.getString("coverImage"))));
    }

    private Gallery ownGallery(Request request) {
        try {
            Gallery gallery = mGalleries.get(Integer.valueOf(request.get("pid")));
            return gallery != null && String.valueOf(gallery.uid).equals(request.get("uid")) ? gallery : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JSONObject updateGallery(Request request) throws JSONException {
        Gallery gallery = ownGallery(request);
        if (gallery == null) {
            return fail("画集不存在");
        }
        fillGallery(gallery, request);
        return ok(new JSONArray());
    }

    private JSONObject deleteGallery(Request request) throws JSONException {
        Gallery gallery = ownGallery(request);
        if (gallery == null) {
            return fail("画集不存在");
        }
        mGalleries.remove(gallery.id);
        return ok(new JSONArray());
    }

    private JSONObject setGalleryPictures(Request request) throws JSONException {
        Gallery gallery = ownGallery(request);
        if (gallery == null) {
            return fail("画集不存在");
        }
        List<Integer> ids = new ArrayList<Integer>();
        if (request.get("picid") != null) {
            for (String id : Arrays.asList(request.get("picid").split(","))) {
                Picture picture = mPictures.get(Integer.valueOf(id.trim()));
                if (picture == null || picture.uid != gallery.uid) {
                    return fail("照片不存在: " + id);
                }
                ids.add(picture.id);
            }
        }
        gallery.picIds = ids;
        return ok(new JSONArray());
    }

    private JSONObject galleryPictures(Request request) throws JSONException {
        Gallery gallery;
        try {
            gallery = mGalleries.get(Integer.valueOf(request.get("pid")));
        } catch (NumberFormatException e) {
            gallery = null;
        }
        if (gallery == null) {
            return fail("画集不存在");
        }
        List<Picture> pictures = new ArrayList<Picture>();
        for (Integer id : gallery.picIds) {
            pictures.add(mPictures.get(id));
        }
        return pictureList(pictures);
    }

    // ---- pages

    private Reply page(String path) {
        String body;
        if (path.equals("/welcome.html")) {
            body = "<html><body><h1>自驾游</h1><p>" + mPictures.size() + " 张照片, " + mGalleries.size() + " 个画集</p></body></html>";
        } else {
            String[] parts = path.split("/");
            Integer id = parts.length == 4 && parts[3].matches("\\d+") ? Integer.valueOf(parts[3]) : null;
            Picture picture = "pic".equals(parts[2]) ? mPictures.get(id) : null;
            Gallery gallery = "gallery".equals(parts[2]) ? mGalleries.get(id) : null;
            if (picture != null) {
                body = "<html><body><img src=\"" + picture.picUrl + "\"/><p>" + picture.essay + "</p></body></html>";
            } else if (gallery != null) {
                StringBuilder images = new StringBuilder();
                for (Integer picId : gallery.picIds) {
                    images.append("<img src=\"").append(mPictures.get(picId).picUrl).append("\"/>");
                }
                body = "<html><body><h1>" + gallery.title + "</h1>" + images + "</body></html>";
            } else {
                return notFound();
            }
        }
        return new Reply(200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}

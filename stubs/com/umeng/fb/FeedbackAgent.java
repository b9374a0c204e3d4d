/*
 * Small working replacement for the Umeng feedback SDK, whose server can't be had: the
 * conversation and the user's contact details are kept in the app's files.
 */
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FeedbackAgent {

    private static final Map<String, Conversation> sConversations = new HashMap<String, Conversation>();

    private final File mConversationFile;
    private final File mUserInfoFile;
    private volatile UserInfo mUserInfo;

    public FeedbackAgent(Context context) {
        mConversationFile = new File(context.getFilesDir(), "feedback_conversation.json");
        mUserInfoFile = new File(context.getFilesDir(), "feedback_user_info.json");
    }

    public Conversation getDefaultConversation() {
        synchronized (sConversations) {
            Conversation conversation = sConversations.get(mConversationFile.getPath());
            if (conversation == null) {
                conversation = new Conversation(mConversationFile);
                sConversations.put(mConversationFile.getPath(), conversation);
            }
            return conversation;
        }
    }

    /** The contact details last stored, or null when there are none. */
    public UserInfo getUserInfo() {
        if (mUserInfo == null && mUserInfoFile.exists()) {
            try {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(mUserInfoFile.toPath()), StandardCharsets.UTF_8));
                Map<String, String> contact = new HashMap<String, String>();
                for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                    String key = keys.next();
                    contact.put(key, json.getString(key));
                }
                UserInfo info = new UserInfo();
                info.setContact(contact);
                mUserInfo = info;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mUserInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
    }

    /** Stores the contact details set last; false when they can't be written. */
    public synchronized boolean updateUserInfo() {
        UserInfo info = mUserInfo;
        if (info == null || info.getContact() == null) {
            return false;
        }
        try {
            String json = new JSONObject(new HashMap<String, String>(info.getContact())).toString();
            Files.write(mUserInfoFile.toPath(), json.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Sends the default conversation's pending replies off the caller's thread. */
    public void sync() {
        getDefaultConversation().sync(null);
    }
}

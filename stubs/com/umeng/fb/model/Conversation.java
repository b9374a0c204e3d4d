/*
 * Part of the small working replacement for the Umeng feedback SDK: the user's feedback messages,
 * kept in a file of the app's. sync() marks the pending ones sent off the caller's thread.
 */
package com.umeng.fb.model;

import com.umeng.fb.SyncListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Replies are read from a JSON array file when the conversation is built, and each addUserReply or
 * sync rewrites the whole file. No server is contacted, so unlike the Umeng SDK, sync never brings
 * back developer replies: the listener always gets an empty list.
 */
public class Conversation {

    private final File mFile;
    private final List<Reply> mReplies = new ArrayList<Reply>();

    public Conversation(File file) {
        mFile = file;
        try {
            if (file.exists()) {
                JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject reply = array.getJSONObject(i);
                    mReplies.add(new Reply(reply.getString("content"), reply.getLong("createdAt"),
                            reply.getString("status")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized List<Reply> getReplyList() {
        return new ArrayList<Reply>(mReplies);
    }

    public synchronized Reply addUserReply(String content) {
        Reply reply = new Reply(content, System.currentTimeMillis(), Reply.STATUS_NOT_SENT);
        mReplies.add(reply);
        save();
        return reply;
    }

    /** Sends the pending replies on a worker thread and tells the listener which were sent. */
    public void sync(final SyncListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Reply> sent = new ArrayList<Reply>();
                synchronized (Conversation.this) {
                    for (Reply reply : mReplies) {
                        if (Reply.STATUS_NOT_SENT.equals(reply.status)) {
                            reply.status = Reply.STATUS_SENT;
                            sent.add(reply);
                        }
                    }
                    save();
                }
                if (listener != null) {
                    listener.onSendUserReply(sent);
                    listener.onReceiveDevReply(Collections.<Reply>emptyList());
                }
            }
        }).start();
    }

    private void save() {
        try {
            JSONArray array = new JSONArray();
            for (Reply reply : mReplies) {
                array.put(new JSONObject().put("content", reply.content).put("createdAt", reply.createdAt)
                        .put("status", reply.status));
            }
            Files.write(mFile.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

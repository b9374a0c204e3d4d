/*
 * Part of the small working replacement for the Umeng feedback SDK: one message of a feedback
 * conversation.
 */
package com.umeng.fb.model;

public class Reply {

    public static final String STATUS_NOT_SENT = "not_sent";
    public static final String STATUS_SENT = "sent";

    public final String content;
    public final long createdAt;
    public String status;

    public Reply(String content, long createdAt, String status) {
        this.content = content;
        this.createdAt = createdAt;
        this.status = status;
    }
}

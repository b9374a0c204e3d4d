/*
 * Part of the stand-in for the ShareSDK social share SDK, which is not rebuilt here: the name of one
 * platform.
 */
package cn.sharesdk.wechat.friends;

public class Wechat {

    public static final String NAME = "Wechat";
}

/*
 * Part of the stand-in for the ShareSDK social share SDK, which is not rebuilt here: the name and
 * share parameters of one platform.
 */
package cn.sharesdk.wechat.moments;

public class WechatMoments {

    public static final String NAME = "WechatMoments";

    public static class ShareParams extends cn.sharesdk.framework.Platform.ShareParams {
    }
}

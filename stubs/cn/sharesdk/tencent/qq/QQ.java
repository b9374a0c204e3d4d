/*
 * Part of the stand-in for the ShareSDK social share SDK, which is not rebuilt here: the name and
 * share parameters of one platform.
 */
package cn.sharesdk.tencent.qq;

public class QQ {

    public static final String NAME = "QQ";

    public static class ShareParams extends cn.sharesdk.framework.Platform.ShareParams {
    }
}

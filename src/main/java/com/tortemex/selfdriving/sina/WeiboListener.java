/*
 * SinaWeiboUtils calls these on the main thread; init receives whether the stored token is still
 * valid.
 */
package com.tortemex.selfdriving.sina;

/**
 * Every callback is a no-op; subclasses override only what they need.
 */
public class WeiboListener {

    public void init(boolean isValid){}

    public void onSuccess(){}

    public void onFailed(){}

    public void onGetUserInfo(){}
}

/*
 * TencentUtils calls these on the main thread; login receives whether the stored token is still
 * valid.
 */
package com.tortemex.selfdriving.tencent;

/**
 * Every callback is a no-op; subclasses override only what they need.
 */
public class TencentListener {

    public void login(boolean isValid){}

    public void onSuccess(){}

    public void onFailed(){}

    public void onGetUserInfo(){}
}

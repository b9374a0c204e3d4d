/*
 * Empty callback methods, so subclasses override only the events they handle.
 */
package com.tortemex.selfdriving.wechat;

public class WechatListener{

    public void init(boolean isWXIntalled){}

    public void onSuccess(){}

    public void onFailed(){}

    public void onGetUserInfo(){}
}

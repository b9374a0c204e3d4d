/*
 * Holds constants shared by implementers, since interface fields are implicitly public static
 * final: WeChat authorization settings and the key names used for storing login and user data.
 */
package com.tortemex.selfdriving.wechat;

public interface Wechats {

    //授权相关
    String APP_ID = "YOUR_WECHAT_APP_ID";
    String APP_KEY = "YOUR_WECHAT_APP_KEY";
    String REF_WECHAT_API_SCOPE = "snsapi_userinfo";
    String REF_WECHAT_STATE = "wechat_sdk_demo_test";

    //存储用户信息
    String REF_WECHAT_USER_NAME = "wx_username";
    String REF_WECHAT_PIC_URL = "wx_pic_url";

    //临时存储与自动登陆
    String PREF_WECHAT_RESP_TYPE = "resp_type";
    String PREF_WECHAT_CODE = "wx_code";
    String PREF_WECHAT_ACCESS_TOKEN = "wx_access_token";
    String PREF_WECHAT_EXPIRES_TIME = "wx_expires_in";
    String PREF_WECHAT_OPENID = "wx_openid";
    String PREF_WECHAT_REFRESH_TOKEN = "wx_refresh_token";
}

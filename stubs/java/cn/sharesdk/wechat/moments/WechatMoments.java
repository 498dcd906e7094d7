package cn.sharesdk.wechat.moments;

/**
 * Stand-in for ShareSDK's WechatMoments platform (cn.sharesdk.wechat.moments), written from DiaryShareActivity, which
 * uses only its NAME to hide it in OnekeyShare.
 */
public class WechatMoments {

    public static final String NAME = "WechatMoments";
}

package cn.sharesdk.wechat.friends;

/**
 * Stand-in for ShareSDK's Wechat platform (cn.sharesdk.wechat.friends), written from DiaryShareActivity, which
 * uses only its NAME to hide it in OnekeyShare.
 */
public class Wechat {

    public static final String NAME = "Wechat";
}

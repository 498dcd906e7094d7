package cn.sharesdk.wechat.favorite;

/**
 * Stand-in for ShareSDK's WechatFavorite platform (cn.sharesdk.wechat.favorite), written from DiaryShareActivity, which
 * uses only its NAME to hide it in OnekeyShare.
 */
public class WechatFavorite {

    public static final String NAME = "WechatFavorite";
}

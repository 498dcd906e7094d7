package cn.sharesdk.sina.weibo;

/**
 * Stand-in for ShareSDK's SinaWeibo platform (cn.sharesdk.sina.weibo), written from DiaryShareActivity, which
 * uses only its NAME to hide it in OnekeyShare.
 */
public class SinaWeibo {

    public static final String NAME = "SinaWeibo";
}

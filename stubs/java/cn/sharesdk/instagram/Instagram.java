package cn.sharesdk.instagram;

/**
 * Stand-in for ShareSDK's Instagram platform (cn.sharesdk.instagram), written from DiaryShareActivity, which
 * uses only its NAME to hide it in OnekeyShare.
 */
public class Instagram {

    public static final String NAME = "Instagram";
}

package cn.sharesdk.facebook;

/**
 * Stand-in for ShareSDK's Facebook platform (cn.sharesdk.facebook), written from DiaryShareActivity, which
 * uses only its NAME to hide it in OnekeyShare.
 */
public class Facebook {

    public static final String NAME = "Facebook";
}

package cn.sharesdk.twitter;

/**
 * Stand-in for ShareSDK's Twitter platform (cn.sharesdk.twitter), written from DiaryShareActivity, which
 * uses only its NAME to hide it in OnekeyShare.
 */
public class Twitter {

    public static final String NAME = "Twitter";
}

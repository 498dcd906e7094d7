package cn.sharesdk.line;

/**
 * Stand-in for ShareSDK's Line platform (cn.sharesdk.line), written from DiaryShareActivity, which
 * uses only its NAME to hide it in OnekeyShare.
 */
public class Line {

    public static final String NAME = "Line";
}

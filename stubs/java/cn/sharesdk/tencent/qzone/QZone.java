package cn.sharesdk.tencent.qzone;

/**
 * Stand-in for ShareSDK's QZone platform (cn.sharesdk.tencent.qzone), written from DiaryShareActivity, which
 * uses only its NAME to hide it in OnekeyShare.
 */
public class QZone {

    public static final String NAME = "QZone";
}

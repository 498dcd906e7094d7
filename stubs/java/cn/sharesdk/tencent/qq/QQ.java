package cn.sharesdk.tencent.qq;

/**
 * Stand-in for ShareSDK's QQ platform (cn.sharesdk.tencent.qq), written from DiaryShareActivity, which
 * uses only its NAME to hide it in OnekeyShare.
 */
public class QQ {

    public static final String NAME = "QQ";
}

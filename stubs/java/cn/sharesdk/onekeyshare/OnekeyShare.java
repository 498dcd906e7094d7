package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stand-in for ShareSDK's one-step share panel (cn.sharesdk.onekeyshare), written from
 * DiaryShareActivity. show() hands the title, text and image to Android's own share sheet
 * (ACTION_SEND through a chooser). The image is put in the device's pictures through MediaStore so
 * other apps can read it; if that fails the text alone is shared. Hidden platforms are ignored.
 */
public class OnekeyShare {

    private String title;
    private String text;
    private Bitmap imageData;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageData(Bitmap imageData) {
        this.imageData = imageData;
    }

    /**
     * Ignored: the system share sheet offers whatever apps accept the content.
     */
    public void addHiddenPlatform(String platform) {
    }

    public void show(Context context) {
        Uri image = null;
        if (imageData != null) {
            String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), imageData, title, text);
            if (url != null) {
                image = Uri.parse(url);
            }
        }

        Intent send = new Intent(Intent.ACTION_SEND);
        if (image != null) {
            send.setType("image/jpeg");
            send.putExtra(Intent.EXTRA_STREAM, image);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            send.setType("text/plain");
        }
        if (title != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        if (text != null) {
            send.putExtra(Intent.EXTRA_TEXT, text);
        }

        Intent chooser = Intent.createChooser(send, title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}

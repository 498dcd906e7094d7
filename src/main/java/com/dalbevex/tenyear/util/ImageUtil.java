/*
 * Decodes a bitmap from a Uri through the content resolver.
 */
package com.dalbevex.tenyear.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads pictures.
 */
public class ImageUtil {

    /**
     * Decodes the picture at a content or file Uri, or returns null when it cannot be read or
     * decoded.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        // openInputStream reports a missing file as an IOException and a denied Uri as a
        // SecurityException, and both are caught below. try-with-resources closes the stream after
        // decoding.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }
}

/*
 * Scales the source image to the requested output size, draws a play icon centered over it, then
 * rounds the corners with a radius of 10 through Glide's pool. Equality, hash code and disk cache
 * key all come from imageName alone, so the icon bitmap has no effect on which cached result Glide
 * reuses.
 */
package com.dalbevex.tenyear.weiget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.util.Util;

import java.security.MessageDigest;

public class VideoPlayTransformation extends BitmapTransformation {

	private static final String ID = "com.dalbevex.tenyear.weiget.VideoPlayTransformation";

	private static final byte[] ID_BYTES = ID.getBytes(CHARSET);
	private String imageName;
	private Bitmap playIconBitmap;

	public VideoPlayTransformation(String imageName, Bitmap playIconBitmap){
		super();
		this.imageName = imageName;
		this.playIconBitmap = playIconBitmap;
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		// The source is copied as ARGB_8888, and its config is then used for the output bitmap
		// that the source is stretched into.
		Bitmap sourceCopy = toTransform.copy(Bitmap.Config.ARGB_8888, true);
		Bitmap bitmap = Bitmap.createBitmap(outWidth, outHeight, sourceCopy.getConfig());
		Canvas canvas = new Canvas(bitmap);
		Rect src = new Rect(0, 0, toTransform.getWidth(), toTransform.getHeight());
		Rect dest = new Rect(0, 0, outWidth, outHeight);
		canvas.drawBitmap(sourceCopy, src, dest, null);

		Rect iconSrc = new Rect(0, 0, playIconBitmap.getWidth(), playIconBitmap.getHeight());
		// The icon fills a centered square whose side is half the icon's width, and its height is
		// ignored. For example, a 200x100 output with an 80 px wide icon gives the square
		// (80,30)-(120,70).
		Rect iconDest = new Rect(outWidth/2-playIconBitmap.getWidth()/4, outHeight/2-playIconBitmap.getWidth()/4, outWidth/2+playIconBitmap.getWidth()/4, outHeight/2+playIconBitmap.getWidth()/4);
		canvas.drawBitmap(playIconBitmap, iconSrc, iconDest, null);

		return TransformationUtils.roundedCorners(pool, bitmap, 10);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof VideoPlayTransformation) {
			VideoPlayTransformation other = (VideoPlayTransformation) o;
			// A null imageName makes an instance unequal even to itself.
			return imageName != null && imageName.equals(other.imageName);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Util.hashCode(201625357, imageName.hashCode());
	}

	@Override
	public void updateDiskCacheKey(MessageDigest messageDigest) {
		messageDigest.update(ID_BYTES);
		// Adding the image name gives each image its own disk cache entry.
		messageDigest.update(imageName.getBytes());
	}

}

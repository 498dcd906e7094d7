/*
 * Builds a shareable page for one diary day: a date title, the day's text and a row for each of
 * its photos whose file exists on disk, all stacked in the container layout. Edit mode toggles red
 * delete labels on the photos and the text's delete control, and confirming a delete only hides
 * views; no file is touched. The container is drawn onto a white bitmap scaled to 720 pixels wide,
 * which is either saved as a timestamped PNG or handed to the share sheet. A view whose tag has
 * been cleared counts as already hidden, and edit mode skips it.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.instagram.Instagram;
import cn.sharesdk.line.Line;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.mob.MobSDK;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.model.asset.DiaryAsset;
import com.dalbevex.tenyear.model.asset.DiaryAssetPhoto;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.model.objects.DayObject;
import com.dalbevex.tenyear.util.BusinessUtil;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.LocalUtil;
import com.dalbevex.tenyear.util.SNSystemInfo;
import com.dalbevex.tenyear.util.Util;
import com.dalbevex.tenyear.view.TextViewEx;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DiaryShareActivity extends BaseActivity {

    /**
     * The day being shown, read as a parcel under "diary" from the saved state or the launching
     * intent; onCreate reads its date at once, so the activity needs that extra.
     */
    private DayObject dayObject;
    private Handler handler = new Handler();
    /**
     * Delete controls that didTapEdit shows and hides: the text's delete control plus one red
     * label per photo row.
     */
    private List<View> btns = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diary_share);

        // The saved bundle is tried first and the launching intent is the fallback, so a restore
        // without a saved "diary" still finds the day.
        if (savedInstanceState != null) {
            dayObject = savedInstanceState.getParcelable("diary");
            if (dayObject == null) {
                dayObject = getIntent().getParcelableExtra("diary");
            }
        } else {
            Intent intent = getIntent();
            dayObject = intent.getParcelableExtra("diary");
        }

        String title = DateUtil.formatForYearMonthDay(dayObject.date.year, dayObject.date.month, dayObject.date.day);
        ((TextView) findViewById(R.id.title)).setText(title);

        // The day's photos are copied into the field that layoutPhotos walks; a null photo list
        // leaves it empty, so no rows are built.
        assetPhotos = new ArrayList<>();
        List<DiaryAssetPhoto> allPhotos = dayObject.getPhotoAssets();
        if (allPhotos != null) assetPhotos.addAll(allPhotos);

        EditText contentView = findViewById(R.id.content);
        contentView.setText(dayObject.content);

        // The cancel label sits on the positive button and confirm on the negative one; only
        // confirm calls didTapDel, which hides the text rather than deleting it.
        findViewById(R.id.deltext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(DiaryShareActivity.this);
                builder.setMessage(R.string.hide_this_text);
                builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        didTapDel(v);
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        // Registered so edit mode toggles the text's delete control along with the photo labels.
        btns.add(findViewById(R.id.deltext));

        layoutPhotos();

        setTitle(getString(R.string.share));
        findViewById(R.id.share).setVisibility(View.VISIBLE);
    }

    /**
     * Captures the container as it looks now, so hidden text or photos are left out, and writes it
     * under the app name with a name built from local time to the second; two saves within one
     * second get the same file name.
     */
    private void export() {
        View content = findViewById(R.id.container);
        Bitmap bmp = getBitmap(content);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss", Locale.getDefault());
        String timestamp = sdf.format(new Date());
        String fname = timestamp + ".png";

        try {
            BusinessUtil.saveImageToExternal(SNSystemInfo.getInstance().getAppName(), fname, bmp, this);

            BusinessUtil.showToast(R.string.save_photo_success, this);
        } catch (IOException e) {
            e.printStackTrace();
            BusinessUtil.showToast(R.string.save_photo_error, this);
        }
    }

    /**
     * Re-measures and lays out the view at its current size, draws it over white so transparent
     * areas come out white, then scales the copy to 720 pixels wide. Returns null when the view
     * has no width yet, as before its first layout.
     */
    private Bitmap getBitmap(View cv) {
        final int width = cv.getWidth();
        if (width == 0) return null;

        final int height = cv.getHeight();

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height,
                View.MeasureSpec.EXACTLY);
        cv.measure(widthMeasureSpec, heightMeasureSpec);

        cv.layout(0, 0, cv.getMeasuredWidth(), cv.getMeasuredHeight());

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas cvs = new Canvas(bmp);

        cvs.drawColor(Color.WHITE);
        cv.draw(cvs);

        Matrix m = new Matrix();
        // Float division keeps the aspect ratio: a 1080 by 3000 view gives 0.667 and a 720 by 2000
        // bitmap, and a 480-wide view is scaled up by 1.5.
        float scale = 720.f / width;
        m.postScale(scale, scale);

        return Bitmap.createBitmap(bmp, 0, 0, width, height,
                m, true);
    }

    /**
     * Builds one row per photo whose local file exists: an image tagged with its path, and a
     * hidden red delete label tagged "DEL_" plus that path, pinned to the row's top-right corner.
     */
    private void layoutPhotos() {
        if (assetPhotos != null && assetPhotos.size() > 0) {

            LinearLayout layout = findViewById(R.id.container);
            for (DiaryAsset asset: assetPhotos) {

                String photopath = PhotoDataManager.localPathForName(asset.getAssetPath());
                // Photos whose file is missing are skipped, with no row and no delete label.
                if (!(new File(photopath).exists())) continue;

                // The row is the screen width less 20dp; on a 1080-pixel screen at density 3 that
                // is 1080 − 60 = 1020 pixels.
                int width = Util.getDisplayWidth(getApplicationContext()) - Util.dp2px(getApplicationContext(), 20);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        width,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, Util.dp2px(getApplicationContext(), 2),
                        0, Util.dp2px(getApplicationContext(), 2));

                RelativeLayout relativeLayout = new RelativeLayout(this);
                relativeLayout.setLayoutParams(layoutParams);

                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(layoutParams);
                imageView.setAdjustViewBounds(true);
                imageView.setMaxWidth(width);

                // Decoded halved while still at least the row's width, so a camera photo does not
                // take its full size in memory. If the file cannot be decoded this is null and the
                // row shows no image.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(photopath, options);
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                // For a 4000-pixel-wide photo and a 1020 row: 4000/2 = 2000 ≥ 1020 gives 2, then
                // 4000/4 = 1000 < 1020 stops, so it is decoded 2000 wide. A failed bounds read
                // leaves outWidth at -1 and the size at 1.
                while (options.outWidth / (options.inSampleSize * 2) >= width) {
                    options.inSampleSize *= 2;
                }
                Bitmap image = BitmapFactory.decodeFile(photopath, options);
                imageView.setImageBitmap(image);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        width,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                relativeLayout.addView(imageView, params);
                // This path is the key didTapDel looks up, after removing the "DEL_" prefix from
                // the label's tag.
                imageView.setTag(photopath);


                TextViewEx textViewEx = new TextViewEx(this);
                // Starts hidden; didTapEdit shows it.
                textViewEx.setVisibility(View.GONE);
                textViewEx.setText(R.string.delete);
                textViewEx.setTextColor(Color.WHITE);
                textViewEx.setBackgroundColor(Color.RED);
                textViewEx.setPadding(Util.dp2px(this, 10), Util.dp2px(this, 4),
                        Util.dp2px(this, 10), Util.dp2px(this, 4));

                RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                labelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                relativeLayout.addView(textViewEx, labelParams);
                // The prefix links the label to its image, and a non-null tag marks the label as
                // still toggleable.
                textViewEx.setTag("DEL_" + photopath);
                textViewEx.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        final AlertDialog.Builder builder = new AlertDialog.Builder(DiaryShareActivity.this);
                        builder.setMessage(R.string.hide_this_photo);
                        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                didTapDel(v);
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                });

                btns.add(textViewEx);

                // Inserting before the container's last child keeps that child at the bottom and
                // the photos in list order: with 2 children the first row goes in at index 1, and
                // the next one at index 2.
                layout.addView(relativeLayout, layout.getChildCount() - 1);
            }
        }
    }

    /**
     * Expects the tapped control's tag to be "DEL_" followed by the tag of the view it hides;
     * nothing changes if no view in the container has that tag. Both views are hidden with GONE,
     * which also leaves them out of the saved or shared image.
     */
    private void didTapDel(View v) {
        String filePath = (String)v.getTag();
        filePath = filePath.substring("DEL_".length());

        LinearLayout layout = findViewById(R.id.container);
        View view = layout.findViewWithTag(filePath);
        if (view == null) return;

        // Clearing both tags makes didTapEdit skip the control from now on and keeps the same path
        // from matching again.
        view.setTag(null);
        v.setTag(null);
        view.setVisibility(View.GONE);
        v.setVisibility(View.GONE);
    }

    /**
     * Flips each still-tagged delete control between shown and hidden, so one tap shows them all
     * and the next tap hides them.
     */
    public void didTapEdit(View view) {
        for (View b : btns) {
            if (b.getTag() == null) continue;
            b.setVisibility((b.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE );
        }
    }

    public void didTapSave(View view) {
        export();
    }

    /**
     * The day's photos, filled again in onCreate before layoutPhotos reads them.
     */
    private List<DiaryAssetPhoto> assetPhotos = new ArrayList<>();
    /**
     * The date title is both the share title and the text, and the image is captured when the
     * button is tapped, the same way export does it. Five platforms are always hidden; the "cn"
     * locale also hides Facebook, and any other locale hides the WeChat targets and Weibo instead.
     */
    public void didTapShare(View view) {

        String title = DateUtil.formatForYearMonthDay(dayObject.date.year, dayObject.date.month, dayObject.date.day);

        OnekeyShare oks = new OnekeyShare();

        oks.setTitle(title);
        oks.setText(title);
        oks.setImageData(getBitmap(findViewById(R.id.container)));
        oks.addHiddenPlatform(Twitter.NAME);
        oks.addHiddenPlatform(QQ.NAME);
        oks.addHiddenPlatform(QZone.NAME);
        oks.addHiddenPlatform(Instagram.NAME);
        oks.addHiddenPlatform(Line.NAME);

        String locale = LocalUtil.getLocaleName(this);
        if ("cn".equals(locale)) {
            oks.addHiddenPlatform(Facebook.NAME);
        } else {
            oks.addHiddenPlatform(Wechat.NAME);
            oks.addHiddenPlatform(WechatFavorite.NAME);
            oks.addHiddenPlatform(WechatMoments.NAME);
            oks.addHiddenPlatform(SinaWeibo.NAME);
        }
        oks.show(MobSDK.getContext());
    }
}

/*
 * Builds a list of photo names, either from extras or, with "isall", from every DiaryAssetPhoto in
 * PhotoDataManager.getAllAssetList. A ViewPager shows the list, and its adapter decodes one file
 * per page. Both bar actions take the shown name from pager.getCurrentItem(), so photos and the
 * pager must stay in step. Delete removes the local files and row, queues the name with
 * SyncPhotoManager, and finishes with the file name. Jump parses month and day from the name and
 * finishes with them.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.model.asset.DiaryAsset;
import com.dalbevex.tenyear.model.asset.DiaryAssetPhoto;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.model.manager.SyncPhotoManager;
import com.dalbevex.tenyear.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows photos one a page, starting at index "selected": the asset names in "photos", or with
 * "isall" "1" every photo in the photo list's order. With "candel" the right button deletes the
 * shown photo (result 2, its file name in "photo"); with "isall" it goes to the photo's diary day
 * (result 3 with int "month" and "day").
 */
public class PhotoViewActivity extends BaseActivity {

    /**
     * Each entry is passed to PhotoDataManager.localPathForName to get the file to decode or
     * delete.
     */
    private ArrayList<String> photos;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);

        Intent intent = getIntent();
        // Only the exact string "1" turns on all-photos mode.
        final boolean isAll = "1".equals(intent.getStringExtra("isall"));
        if (isAll) {
            // The same list, and so the same index, as PhotoListActivity's photos.
            photos = new ArrayList<>();
            List<DiaryAsset> assets = new PhotoDataManager(DiaryApplication.getDbHelper().getReadableDatabase()).getAllAssetList();
            if (assets != null) {
                for (DiaryAsset asset : assets) {
                    // Videos and recordings are skipped, so indexes count photos only.
                    if (asset instanceof DiaryAssetPhoto) {
                        photos.add(asset.getAssetPath());
                    }
                }
            }
            setRightBarButton(getString(R.string.jump_to_diary), v -> didTapJump());
        } else {
            photos = intent.getStringArrayListExtra("photos");
        }
        // Checked after "isall", so when both extras are set, setRightBarButton is called twice,
        // delete last.
        if (intent.getBooleanExtra("candel", false)) {
            setRightBarButton(getString(R.string.delete), v -> didTapDelete());
        }
        setTitle(intent.getStringExtra("title"));

        pager = findViewById(R.id.photo_pager);
        pager.setAdapter(new PhotoPagerAdapter());
        // false skips the scroll animation. ViewPager clamps an index outside the list into range.
        pager.setCurrentItem(intent.getIntExtra("selected", 0), false);
        // All photos span many days, so the title follows the shown photo's date.
        if (isAll) {
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Fires only on page changes, so the first photo keeps the "title" extra until
                    // the user swipes.
                    setTitle(StringUtil.getPhotoName(photos.get(position)));
                }
            });
        }
    }

    private void didTapDelete() {
        // Read before the dialog opens, so the photo deleted is the one shown when Delete was
        // tapped.
        final String name = photos.get(pager.getCurrentItem());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.alert_delete_photo);
        builder.setPositiveButton(R.string.delete, (dialog, which) -> {
            // The row and the files go now, and the name is queued for the cloud's delete list.
            String localPath = PhotoDataManager.localPathForName(name);
            PhotoDataManager photoDataManager = new PhotoDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
            photoDataManager.deletePhoto(localPath);
            SyncPhotoManager manager = SyncPhotoManager.getInstance();
            manager.delPhoto(StringUtil.getFileName(localPath));
            manager.save();

            Intent resultData = new Intent();
            // The caller gets the bare file name, the same one passed to delPhoto.
            resultData.putExtra("photo", StringUtil.getFileName(localPath));
            setResult(CommonNames.RESULT_CODE_PHOTO_DELETED, resultData);
            finish();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    private void didTapJump() {
        String name = photos.get(pager.getCurrentItem());
        Intent resultData = new Intent();
        // Month and day are parsed from the photo name. A part that is not digits makes parseInt
        // throw NumberFormatException.
        resultData.putExtra("month", Integer.parseInt(StringUtil.getPhotoMonth(name)));
        resultData.putExtra("day", Integer.parseInt(StringUtil.getPhotoDay(name)));
        setResult(CommonNames.RESULT_CODE_SHOW_DIARY, resultData);
        finish();
    }

    /**
     * One ImageView a page, the photo file decoded whole (saved photos are at most 1600 px).
     */
    private class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page's key is its ImageView itself, so identity comparison is enough.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(PhotoViewActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Decoded on the UI thread whenever a page is created. decodeFile returns null for a
            // missing or unreadable file, which leaves the page blank.
            imageView.setImageBitmap(BitmapFactory.decodeFile(PhotoDataManager.localPathForName(photos.get(position))));
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // ViewPager keeps only nearby pages; removing the view lets it and its bitmap be
            // released.
            container.removeView((View) object);
        }
    }
}

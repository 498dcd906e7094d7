/*
 * Loads every diary asset from the database on a new thread, builds a PhotoListAdapter and its
 * click handling, then posts to mHandler to hide the loading bar and attach the adapter. With the
 * "select_cover" extra, tapping a photo or video returns its image path to the caller and
 * finishes. Otherwise photos open in PhotoViewActivity and videos and audio play. Results from the
 * viewer are relayed: a show-diary result is forwarded up with its month and day, and a
 * photo-deleted result triggers a full reload.
 */
package com.dalbevex.tenyear.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.controller.adapter.PhotoListAdapter;
import com.dalbevex.tenyear.model.asset.DiaryAsset;
import com.dalbevex.tenyear.model.asset.DiaryAssetAudio;
import com.dalbevex.tenyear.model.asset.DiaryAssetPhoto;
import com.dalbevex.tenyear.model.asset.DiaryAssetVideo;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.util.StringUtil;

import java.util.ArrayList;

/**
 * Show all photos found in all diaries.
 */

public class PhotoListActivity extends BaseActivity {

    private ProgressBar mLoadingBar;
    private GridView mGridView;
    private Handler mHandler;
    private PhotoListAdapter mAdapter;
    /**
     * Read once from the launching intent; true switches taps from viewing and playing to
     * returning a cover path.
     */
    private boolean isSelectCover;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_list);

        setToolbarTitle(getString(R.string.title_activity_photo_list));

        mLoadingBar = findViewById(R.id.loadingBar);
        mHandler = new Handler();
        mGridView = this.findViewById(R.id.photo_grid);

        Intent intent = getIntent();
        isSelectCover = intent.getBooleanExtra("select_cover", false);

        loadPhoto();
    }

    /**
     * Also called after a photo is deleted; each call starts a new thread and replaces mAdapter
     * and the click listener.
     */
    private void loadPhoto() {

        //asynchronously load photo
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                final ArrayList<DiaryAsset> assetList = getPhotoList();
                mAdapter = new PhotoListAdapter(PhotoListActivity.this, assetList,
                        R.layout.photo_grid_header, R.layout.photo_grid_item);
                mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The tapped position is used directly as an index into assetList.
                        DiaryAsset asset = assetList.get(position);

                        //resolve photo
                        if (asset instanceof DiaryAssetPhoto) {
                            if (isSelectCover) {
                                didSelectedCover(asset.getAssetPath());
                            } else {
                                //collect all photos in this list
                                ArrayList<DiaryAsset> photoList = new ArrayList<>();
                                for (DiaryAsset subAsset : assetList) {
                                    if (subAsset instanceof DiaryAssetPhoto) {
                                        photoList.add(subAsset);
                                    }
                                }
                                // The index counts photos only, so for assets [video, photo,
                                // photo] tapping the third gives 1.
                                int selectedIndex = photoList.indexOf(asset);

                                Intent intent = new Intent(PhotoListActivity.this, PhotoViewActivity.class);
                                intent.putExtra("title", StringUtil.getPhotoName(asset.getAssetPath()));
                                intent.putExtra("selected", selectedIndex);
                                intent.putExtra("month", StringUtil.getPhotoMonth(asset.getAssetPath()));
                                intent.putExtra("day", StringUtil.getPhotoDay(asset.getAssetPath()));
                                intent.putExtra("isall", "1");
                                startActivityForResult(intent, CommonNames.INTENT_REQUEST_SHOW_PHOTO);
                            }
                        } else if (asset instanceof DiaryAssetVideo) {
                            if (isSelectCover) {
                                // The cover for a video is its path with every "mp4" replaced by
                                // "jpg".
                                didSelectedCover(asset.getAssetPath().replace("mp4", "jpg"));
                            } else {
                                ((DiaryAssetVideo) asset).play(PhotoListActivity.this);
                            }
                        } else if (asset instanceof DiaryAssetAudio) {
                            // Audio items cannot be covers, so in cover mode tapping them does
                            // nothing.
                            if (!isSelectCover) {
                                ((DiaryAssetAudio) asset).play(PhotoListActivity.this);
                            }
                        }
                    }
                });

                mHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        // show the GridView
                        mLoadingBar.setVisibility(View.GONE);
                        mGridView.setAdapter(mAdapter);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Returns the chosen path under "selectedCover" with RESULT_CODE_SELECTED_COVER and closes
     * this screen.
     */
    private void didSelectedCover(String coverPath) {
        Intent intent = new Intent();
        intent.putExtra("selectedCover", coverPath);
        setResult(CommonNames.RESULT_CODE_SELECTED_COVER, intent);
        finish();
    }

    private ArrayList<DiaryAsset> getPhotoList()
    {
        PhotoDataManager manager = new PhotoDataManager(DiaryApplication.getDbHelper().getReadableDatabase());
        ArrayList<DiaryAsset> assetList = manager.getAllAssetList();
        // A null result from the manager becomes an empty list, so the adapter and click handler
        // never index a null list.
        if (assetList == null) {
            assetList = new ArrayList<>();
        }
        return assetList;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == CommonNames.RESULT_CODE_SHOW_DIARY) {
            Intent intent = new Intent();
            // Month and day default to 0 when the viewer's result lacks them.
            intent.putExtra("month", data.getIntExtra("month", 0));
            intent.putExtra("day", data.getIntExtra("day", 0));
            setResult(CommonNames.RESULT_CODE_SHOW_DIARY, intent);
            finish();
        } else if (resultCode == CommonNames.RESULT_CODE_PHOTO_DELETED) {
            loadPhoto();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }
}

/*
 * Shows every stored diary asset in a grid. The list is loaded from the local database off the
 * main thread, and the finished adapter is handed back to the UI thread through a Handler. Tapping
 * a photo opens PhotoViewActivity positioned on that photo within the photo-only subset, while
 * video and audio assets play themselves. The list is reloaded when the view is created and
 * whenever updateInfo is called.
 */
package com.dalbevex.tenyear.controller.fragment;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.controller.activity.PhotoViewActivity;
import com.dalbevex.tenyear.controller.adapter.PhotoListAdapter;
import com.dalbevex.tenyear.model.asset.DiaryAsset;
import com.dalbevex.tenyear.model.asset.DiaryAssetAudio;
import com.dalbevex.tenyear.model.asset.DiaryAssetPhoto;
import com.dalbevex.tenyear.model.asset.DiaryAssetVideo;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.util.StringUtil;

import java.util.ArrayList;

public class PhotoPortalFragment extends BaseFragment {

    /**
     * Replaced on every load. The grid only sees the new adapter once the posted runnable runs.
     */
    private PhotoListAdapter mAdapter;
    /**
     * Created in onCreateView on the main thread, so runnables posted from the loader thread run
     * on the main thread.
     */
    private Handler mHandler;
    private GridView mGridView;
    private ProgressBar mLoadingBar;
    private boolean isSelectCover = false;

    public static PhotoPortalFragment newInstance() {
        return new PhotoPortalFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_portal, container, false);

        View actionBar = view.findViewById(R.id.toolbar);
        ((TextView) actionBar.findViewById(R.id.toolbar_title)).setText(R.string.title_activity_photo_list);

        actionBar.findViewById(R.id.toolbar_left).setVisibility(View.GONE);

        mLoadingBar = view.findViewById(R.id.loadingBar);
        mHandler = new Handler();
        mGridView = view.findViewById(R.id.photo_grid);
        // Loading starts before the view is returned, and the progress bar stays visible until the
        // adapter is set.
        loadPhoto();

        return view;
    }

    /**
     * Refresh hook for callers after assets change. Each call starts a new loader thread.
     */
    public void updateInfo() {
        loadPhoto();
    }

    private void loadPhoto() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                ArrayList<DiaryAsset> assetList = getPhotoList();

                // The fragment may have been detached while the query ran. Without a context no
                // adapter can be built, so the thread quits and the loading bar stays shown.
                if (getContext() == null) {
                    return;
                }
                mAdapter = new PhotoListAdapter(getContext(), assetList,
                        R.layout.photo_grid_header, R.layout.photo_grid_item);

                mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The tapped item is looked up in the same list the adapter was built
                        // from.
                        DiaryAsset diaryAsset = assetList.get(position);

                        if (diaryAsset instanceof  DiaryAssetPhoto) {
                            ArrayList<DiaryAsset> photoList = new ArrayList<>();

                            for (DiaryAsset asset : assetList) {
                                if (asset instanceof DiaryAssetPhoto) {
                                    photoList.add(asset);
                                }
                            }

                            // The viewer gets an index into the photo-only list. With assets
                            // [video, photo A, audio, photo B], tapping photo B at grid position 3
                            // sends selected = 1.
                            int selectedPosition = photoList.indexOf(diaryAsset);

                            Intent intent = new Intent(getActivity(), PhotoViewActivity.class);

                            // Title, month and day are all parsed from the asset path by
                            // StringUtil. The "isall" flag is sent as the string "1".
                            String title = StringUtil.getPhotoName(diaryAsset.getAssetPath());
                            intent.putExtra("title", title);
                            intent.putExtra("selected", selectedPosition);

                            String month = StringUtil.getPhotoMonth(diaryAsset.getAssetPath());
                            String day = StringUtil.getPhotoDay(diaryAsset.getAssetPath());
                            intent.putExtra("month", month);
                            intent.putExtra("day", day);
                            intent.putExtra("isall", "1");
                            // Started through the hosting activity with request code 960, so the
                            // result goes to the activity's onActivityResult rather than this
                            // fragment's.
                            getActivity().startActivityForResult(intent, 960);

                        }
                        else if (diaryAsset instanceof DiaryAssetVideo) {
                            ((DiaryAssetVideo) diaryAsset).play(getActivity());
                        }
                        else if (diaryAsset instanceof DiaryAssetAudio) {
                            ((DiaryAssetAudio) diaryAsset).play(getActivity());
                        }

                    }
                });


                // Update UI in a Handler
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread, where view changes are allowed. Hiding the bar
                        // and attaching the adapter happen in the same step.
                        mLoadingBar.setVisibility(View.GONE);
                        mGridView.setAdapter(mAdapter);
                    }
                });

            }
        }).start();
    }

    /**
     * Reads all assets through PhotoDataManager on a readable database. A null result becomes an
     * empty list, so the adapter and click handler never see null.
     */
    private ArrayList<DiaryAsset> getPhotoList()
    {

        SQLiteDatabase db = DiaryApplication.getDbHelper().getReadableDatabase();
        PhotoDataManager photoDataManager = new PhotoDataManager(db);
        ArrayList<DiaryAsset> assetList = photoDataManager.getAllAssetList();

        if (assetList == null) {
            assetList = new ArrayList<DiaryAsset>();
        }

        return assetList;
    }

}

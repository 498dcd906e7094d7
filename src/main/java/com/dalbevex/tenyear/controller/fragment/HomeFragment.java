package com.dalbevex.tenyear.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.CalendarActivity;
import com.dalbevex.tenyear.controller.activity.LocationListActivity;
import com.dalbevex.tenyear.controller.activity.MemoListActivity;
import com.dalbevex.tenyear.controller.activity.MemorialListActivity;
import com.dalbevex.tenyear.controller.activity.MonthPlanActivity;
import com.dalbevex.tenyear.controller.activity.PhotoListActivity;
import com.dalbevex.tenyear.controller.activity.RandomDiaryActivity;
import com.dalbevex.tenyear.controller.activity.SearchResultActivity;
import com.dalbevex.tenyear.controller.activity.TagListActivity;
import com.dalbevex.tenyear.controller.activity.YearsActivity;
import com.dalbevex.tenyear.controller.adapter.DiaryInfoAdapter;
import com.dalbevex.tenyear.model.DiaryInfo;
import com.dalbevex.tenyear.model.DiarySearchContext;

/**
 * Home list of navigation entries. Each code opens its own screen.
 */
public class HomeFragment extends BaseFragment {

    // Navigation action codes shown by the adapter, in display order
    private static final Integer[] NAVIGATION_ACTIONS = new Integer[] {
            1024,
            128,
            2,
            4,
            16384,
            2048,
            8,
            512, 16,
            64,
            32,
            4096,
            256 };

    private DiaryInfoAdapter adapter;

    public HomeFragment() {
    }

    /**
     * Created on first use, with the activity current at that time, then kept for the fragment's
     * life.
     */
    private DiaryInfoAdapter getAdapter() {
        if (adapter == null) {
            adapter = new DiaryInfoAdapter(getActivity(), NAVIGATION_ACTIONS);
        }

        return adapter;
    }

    public void updateData() {
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        Settings.UpdateBackgroundColor(rootView);

        ListView listview = rootView.findViewById(R.id.listView);
        listview.setAdapter(getAdapter());

        // Add listener
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // navigation items sit on every second row
                if ((position + 1) % 2 == 0) {
                    // The raw list position is passed to the adapter, so its row layout must match
                    // this odd-position check.
                    int action = getAdapter().getItem(position);
                    if (action == 2) {
                        Intent intent = new Intent(getActivity(), SearchResultActivity.class);
                        intent.putExtra("title", getString(R.string.action_timeline));
                        intent.putExtra("searchContext", new DiarySearchContext());
                        // Each screen has its own request code on the activity so that results can
                        // be told apart. Keep the numbers distinct.
                        getActivity().startActivityForResult(intent, 995);
                    } else if (action == 4) {
                        Intent intent = new Intent(getActivity(), PhotoListActivity.class);
                        getActivity().startActivityForResult(intent, 989);
                    } else if (action == 128) {
                        Intent intent = new Intent(getActivity(), CalendarActivity.class);
                        getActivity().startActivityForResult(intent, 996);
                    } else if (action == 8) {
                        Intent intent = new Intent(getActivity(), TagListActivity.class);
                        getActivity().startActivityForResult(intent, 994);
                    } else if (action == 32) {
                        Intent intent = new Intent(getActivity(), YearsActivity.class);
                        getActivity().startActivityForResult(intent, 993);
                    } else if (action == 64) {
                        Intent intent = new Intent(getActivity(), SearchResultActivity.class);
                        intent.putExtra("title", getString(R.string.action_favourite));
                        DiarySearchContext context = new DiarySearchContext();
                        context.isFav = true;
                        intent.putExtra("searchContext", context);
                        getActivity().startActivityForResult(intent, 992);
                    } else if (action == 16) {
                        Intent intent = new Intent(getActivity(), MemorialListActivity.class);
                        getActivity().startActivityForResult(intent, 991);
                    } else if (action == 512) {
                        Intent intent = new Intent(getActivity(), MemoListActivity.class);
                        getActivity().startActivityForResult(intent, 982);
                    } else if (action == 2048) {
                        Intent intent = new Intent(getActivity(), MonthPlanActivity.class);
                        getActivity().startActivityForResult(intent, 980);
                    } else if (action == 4096) {
                        Intent intent = new Intent(getActivity(), LocationListActivity.class);
                        getActivity().startActivityForResult(intent, 978);
                    } else if (action == 16384) {
                        Intent intent = new Intent(getActivity(), RandomDiaryActivity.class);
                        getActivity().startActivityForResult(intent, 961);
                    } else if (action == 256) {
                        Intent intent = new Intent(getActivity(), SearchResultActivity.class);
                        intent.putExtra("title", getString(R.string.action_search));
                        intent.putExtra("is_search", true);
                        intent.putExtra("searchContext", new DiarySearchContext());
                        // Search is started without a result code.
                        getActivity().startActivity(intent);
                    }
                }
            }
        });
        return rootView;
    }

    /**
     * getAdapter creates the adapter if onCreateView has not yet done so.
     */
    public void updateInfo() {
        DiaryInfoAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The path is stored on the shared DiaryInfo instance, then the list rows are redrawn.
     */
    public void didSelectedCoverImage(String path) {
        DiaryInfo.getInstance().setCoverImage(path);
        updateInfo();
    }
}

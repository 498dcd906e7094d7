/*
 * Home page that lists navigation rows from DiaryInfoAdapter and opens the matching screen when a
 * row is tapped. The adapter is created lazily with the NAVIGATION_ACTIONS codes and shared by the
 * list, the click handler and the refresh methods. A tapped position is turned back into an action
 * code through the adapter, and each code starts its screen from the hosting activity, in most
 * cases with a request code from CommonNames. updateData, updateInfo and didSelectedCoverImage let
 * callers redraw the list after data or the cover image changes.
 */
package com.dalbevex.tenyear.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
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

public class HomeFragment extends BaseFragment {

    // Navigation action codes shown by the adapter, in display order
    private static final Integer[] NAVIGATION_ACTIONS = new Integer[] {
            DiaryInfo.INFO_PANEL,
            DiaryInfo.INFO_CALENDAR,
            DiaryInfo.INFO_DIARY,
            DiaryInfo.INFO_PHOTO,
            DiaryInfo.INFO_RANDOM_DIARY,
            DiaryInfo.INFO_MONTHPLAN,
            DiaryInfo.INFO_TAG,
            DiaryInfo.INFO_MEMO, DiaryInfo.INFO_MEM,
            DiaryInfo.INFO_FAV,
            DiaryInfo.INFO_YEAR,
            DiaryInfo.INFO_LOCATION,
            DiaryInfo.INFO_SEARCH };

    /**
     * Created on the first getAdapter call and reused afterwards, so every refresh reaches the
     * adapter the list is showing.
     */
    private DiaryInfoAdapter adapter;

    public HomeFragment() {
    }

    /**
     * The first call passes getActivity() to the adapter, so it should come while the fragment is
     * attached to its activity.
     */
    private DiaryInfoAdapter getAdapter() {
        if (adapter == null) {
            adapter = new DiaryInfoAdapter(getActivity(), NAVIGATION_ACTIONS);
        }

        return adapter;
    }

    /**
     * Makes the list rebuild its rows from the adapter's current data.
     */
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
        // Uses the same lazily created adapter that the click handler and refresh methods use.
        listview.setAdapter(getAdapter());

        // Add listener
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // navigation items sit on every second row
                if ((position + 1) % 2 == 0) {
                    // Compared against the DiaryInfo constants below; a code without a branch,
                    // such as INFO_PANEL, does nothing when tapped.
                    int action = getAdapter().getItem(position);
                    if (action == DiaryInfo.INFO_DIARY) {
                        // The timeline reuses the search screen with a fresh, unfilled search
                        // context and the timeline title.
                        Intent intent = new Intent(getActivity(), SearchResultActivity.class);
                        intent.putExtra("title", getString(R.string.action_timeline));
                        intent.putExtra("searchContext", new DiarySearchContext());
                        // Started from the hosting activity, so the result goes to that activity's
                        // onActivityResult under this request code, not to the fragment.
                        getActivity().startActivityForResult(intent, CommonNames.INTENT_REQUEST_TIMELINE);
                    } else if (action == DiaryInfo.INFO_PHOTO) {
                        Intent intent = new Intent(getActivity(), PhotoListActivity.class);
                        getActivity().startActivityForResult(intent, CommonNames.INTENT_REQUEST_PHOTO_LIST);
                    } else if (action == DiaryInfo.INFO_CALENDAR) {
                        Intent intent = new Intent(getActivity(), CalendarActivity.class);
                        getActivity().startActivityForResult(intent, CommonNames.INTENT_REQUEST_CALENDAR);
                    } else if (action == DiaryInfo.INFO_TAG) {
                        Intent intent = new Intent(getActivity(), TagListActivity.class);
                        getActivity().startActivityForResult(intent, CommonNames.INTENT_REQUEST_TAG);
                    } else if (action == DiaryInfo.INFO_YEAR) {
                        Intent intent = new Intent(getActivity(), YearsActivity.class);
                        getActivity().startActivityForResult(intent, CommonNames.INTENT_REQUEST_YEAR);
                    } else if (action == DiaryInfo.INFO_FAV) {
                        Intent intent = new Intent(getActivity(), SearchResultActivity.class);
                        intent.putExtra("title", getString(R.string.action_favourite));
                        DiarySearchContext context = new DiarySearchContext();
                        // Favourites also reuse the search screen, differing from the timeline
                        // only by their title and the isFav flag.
                        context.isFav = true;
                        intent.putExtra("searchContext", context);
                        getActivity().startActivityForResult(intent, CommonNames.INTENT_REQUEST_FAV);
                    } else if (action == DiaryInfo.INFO_MEM) {
                        Intent intent = new Intent(getActivity(), MemorialListActivity.class);
                        getActivity().startActivityForResult(intent, CommonNames.INTENT_REQUEST_MEM);
                    } else if (action == DiaryInfo.INFO_MEMO) {
                        Intent intent = new Intent(getActivity(), MemoListActivity.class);
                        getActivity().startActivityForResult(intent, CommonNames.INTENT_REQUEST_MEMO);
                    } else if (action == DiaryInfo.INFO_MONTHPLAN) {
                        Intent intent = new Intent(getActivity(), MonthPlanActivity.class);
                        getActivity().startActivityForResult(intent, CommonNames.INTENT_REQUEST_MONTHPLAY);
                    } else if (action == DiaryInfo.INFO_LOCATION) {
                        Intent intent = new Intent(getActivity(), LocationListActivity.class);
                        getActivity().startActivityForResult(intent, CommonNames.INTENT_REQUEST_LOCATION_LIST);
                    } else if (action == DiaryInfo.INFO_RANDOM_DIARY) {
                        Intent intent = new Intent(getActivity(), RandomDiaryActivity.class);
                        getActivity().startActivityForResult(intent, CommonNames.INTENT_REQUEST_RANDOM_DIARY);
                    } else if (action == DiaryInfo.INFO_SEARCH) {
                        Intent intent = new Intent(getActivity(), SearchResultActivity.class);
                        intent.putExtra("title", getString(R.string.action_search));
                        intent.putExtra("is_search", true);
                        intent.putExtra("searchContext", new DiarySearchContext());
                        // Search is the only action started without a request code, so no result
                        // comes back for it.
                        getActivity().startActivity(intent);
                    }
                }
            }
        });
        return rootView;
    }

    /**
     * Same refresh as updateData.
     */
    public void updateInfo() {
        DiaryInfoAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the chosen cover image path on the shared DiaryInfo instance, then redraws the list.
     */
    public void didSelectedCoverImage(String path) {
        DiaryInfo.getInstance().setCoverImage(path);
        updateInfo();
    }
}

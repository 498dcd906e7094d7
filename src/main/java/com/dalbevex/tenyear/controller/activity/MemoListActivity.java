/*
 * Loads every memo map once in onCreate through MemoDataManager, refreshes the home memo count via
 * DiaryInfo, then binds an anonymous adapter over that fixed list. Launched for a result with
 * INTENT_REQUEST_MEMO; nothing in this screen writes memos back.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.model.DiaryInfo;
import com.dalbevex.tenyear.model.manager.MemoDataManager;

import java.util.List;
import java.util.Map;

/**
 * The memos that sync brought into ZMEMO, most recently updated first: each with its check state
 * (checked when ZCHECKSTATE is "1"), title and text. The home memo count is refreshed to match.
 */
public class MemoListActivity extends BaseActivity {

    public static void Start(Activity activity) {
        Intent intent = new Intent(activity, MemoListActivity.class);
        activity.startActivityForResult(intent, CommonNames.INTENT_REQUEST_MEMO);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setTitle(R.string.title_memo);

        final List<Map<String, String>> memos = new MemoDataManager(DiaryApplication.getDbHelper().getReadableDatabase()).getMemoList();
        DiaryInfo.getInstance().updateMemoInfo();

        ListView listView = findViewById(R.id.listView);
        // The list is read once and never changes here, so the adapter never needs
        // notifyDataSetChanged.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return memos.size();
            }

            @Override
            public Map<String, String> getItem(int position) {
                return memos.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so every view below is set on each call, visibility included,
                // to drop what an earlier memo left.
                View view = convertView;
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.cell_memo, parent, false);
                }
                Map<String, String> memo = memos.get(position);
                ((CheckBox) view.findViewById(R.id.check)).setChecked("1".equals(memo.get("checkstate")));
                TextView title = view.findViewById(R.id.title);
                title.setText(memo.get("title"));
                // An empty title or text hides its view, so a memo with only one of them leaves no
                // blank line.
                title.setVisibility(TextUtils.isEmpty(memo.get("title")) ? View.GONE : View.VISIBLE);
                // The colour is applied on each bind, so recycled rows also pick up the current
                // setting.
                Settings.UpdateFirstTextColor(title);
                TextView content = view.findViewById(R.id.content);
                content.setText(memo.get("content"));
                content.setVisibility(TextUtils.isEmpty(memo.get("content")) ? View.GONE : View.VISIBLE);
                return view;
            }
        });
    }
}

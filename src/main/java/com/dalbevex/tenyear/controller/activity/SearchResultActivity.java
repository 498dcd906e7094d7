/*
 * Shows diary entries that match a DiarySearchContext, either as an empty search form (search
 * mode) or as a result list for a context passed in by the caller. The two static starters put a
 * title, a mode flag and a context into the Intent. onCreate reads them back and, outside search
 * mode, runs a descending query at once. query loads a cursor on a worker thread and posts the new
 * adapter to the UI thread through mHandler, and the ▼/▲ bar button flips searchContext.isAsc and
 * queries again. In search mode the search button rebuilds the context from the two keyword fields
 * and from selectedTags, which the tag dialog fills.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.controller.adapter.DiarySearchAdapter;
import com.dalbevex.tenyear.model.DiarySearchContext;
import com.dalbevex.tenyear.model.manager.DiaryDataManager;
import com.dalbevex.tenyear.model.manager.TagDataManager;
import com.dalbevex.tenyear.util.FontManager;
import com.dalbevex.tenyear.util.Util;
import com.dalbevex.tenyear.view.TextViewEx;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apmem.tools.layouts.FlowLayout;

//搜索结果
public class SearchResultActivity
        extends BaseActivity {

	/**
	 * Intent extra key: true opens the empty search form, and false shows results for the passed
	 * context straight away.
	 */
	public static final String KEY_IS_SEARCH = "is_search";

	/**
	 * Opens in search mode with a fresh, empty DiarySearchContext; the result list stays hidden
	 * until the first search. Request code 0.
	 */
	public static void StartForSearch(Activity activity) {
		Intent intent = new Intent(activity, SearchResultActivity.class);
		intent.putExtra("title", activity.getString(R.string.action_search));
		intent.putExtra(KEY_IS_SEARCH, true);
		intent.putExtra("searchContext", new DiarySearchContext());
		activity.startActivityForResult(intent, 0);
	}

	/**
	 * Opens in result mode with the given context, which travels as a Serializable extra; onCreate
	 * then queries it in descending order.
	 */
	public static void StartForSearchResult(Activity activity, DiarySearchContext searchContext) {
		Intent intent = new Intent(activity, SearchResultActivity.class);
		intent.putExtra("title", activity.getString(R.string.action_search));
		intent.putExtra(KEY_IS_SEARCH, false);
		intent.putExtra("searchContext", searchContext);
		activity.startActivityForResult(intent, 0);
	}

	/**
	 * Cursor from the latest query; it is written on query's worker thread and closed in
	 * onDestroy.
	 */
	private Cursor cursor;
	private ListView listView;
	private DiarySearchAdapter searchAdapter;
	private RelativeLayout mSearchResultLayout;
	private RelativeLayout mSearchInitLayout;
	private EditText mKeyword;
	private EditText mKeyword2;
	private Button mSearchBtn;
	private ImageButton mClearImg;
	private ImageButton mClearImg2;
	private RelativeLayout mTagRow;
    private TextView mTagsTextView;
    private AlertDialog tagDialog;
	/**
	 * Set from KEY_IS_SEARCH. It decides which layout is visible first and, when a result is
	 * clicked, whether DiarySingleDayActivity or MainTabActivity.ShowDiary opens.
	 */
	private boolean isSearch = false;
	/**
	 * Raw tag names picked in the dialog, newest first; the tag click handler checks contains
	 * before addFirst, so a name never appears twice.
	 */
	public LinkedList<String> selectedTags = new LinkedList<String>();
	/**
	 * Created in onCreate on the main thread, so runnables posted from query's worker thread run
	 * on the UI thread.
	 */
	private Handler mHandler;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);

		// Read before initLayout, because initLayout uses the flag to choose which layout starts
		// visible.
		isSearch = getIntent().getBooleanExtra(KEY_IS_SEARCH, false);
		initLayout();

		listView = findViewById(R.id.listView);
		mHandler = new Handler();

		// Both starters always put this extra. pageTitle must be set before displayTitle is called
		// on the next line.
		searchContext = (DiarySearchContext) getIntent().getSerializableExtra("searchContext");
		searchContext.pageTitle = getIntent().getStringExtra("title");

		setTitle(searchContext.displayTitle());

		if (!isSearch) { // 如果是搜索则不执行
			// 默认降序查找日记
			setRightDesc();
		}

	}

	/**
	 * Shows ▼, whose tap calls setRightAsc, then sets descending order and queries. setRightAsc
	 * mirrors it, so each tap toggles the order and reruns the same context.
	 */
	private void setRightDesc() {

		this.setRightBarButton("▼", new View.OnClickListener() {
			public void onClick(View v) {
				setRightAsc();
			}
		});
		searchContext.isAsc = false;
		query();

	}

	private void setRightAsc() {
		this.setRightBarButton("▲", new View.OnClickListener() {
			public void onClick(View v) {
				setRightDesc();
			}
		});
		searchContext.isAsc = true;
		query();
	}

	DiarySearchContext searchContext;

	/**
	 * Builds the cursor, the adapter with the context's keyword list and the click listener off
	 * the main thread, then posts to mHandler to attach the adapter, because views may only be
	 * touched on the UI thread.
	 */
	private void query() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				DiaryDataManager dm = new DiaryDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
				cursor = dm.cursorForSearchContext(searchContext);
				searchAdapter = new DiarySearchAdapter(SearchResultActivity.this, cursor);
				searchAdapter.setKeywordList(searchContext.keywordList);
				searchAdapter.setOnDiaryClickListener(new DiarySearchAdapter.OnDiaryClickListener() {
					@Override
					public void onDiaryClick(int month, int day) {
						// isSearch is read when the row is clicked, not when the listener is
						// built.
						if (isSearch) {
							DiarySingleDayActivity.ShowDiarySingleDayActivity(
								SearchResultActivity.this, month, day);
						}
						else {
							MainTabActivity.ShowDiary(SearchResultActivity.this, month, day);
						}
					}
				});

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The first search result in search mode reveals the result layout; later
						// searches skip this because it is already visible.
						if (isSearch) {
							if (mSearchResultLayout.getVisibility() != View.VISIBLE) {
								mSearchInitLayout.setVisibility(View.INVISIBLE); // 这里淡到0，占位，不然底下的布局跳动
								mSearchResultLayout.setVisibility(View.VISIBLE);
							}
						}
						listView.setAdapter(searchAdapter);
					}
				});
			}
		}).start();
	}

	private void initLayout() {

		mSearchResultLayout = findViewById(R.id.searchResultLayout);
		mSearchInitLayout = findViewById(R.id.searchLayout);

		// Result mode hides the search form, and search mode shows the form with the results
		// hidden until query posts its adapter.
		if (!isSearch) {
			// 初始化为不显示
			mSearchInitLayout.setVisibility(View.INVISIBLE);
		}
		else {
			mSearchResultLayout.setVisibility(View.INVISIBLE);
			mSearchInitLayout.setVisibility(View.VISIBLE);
		}

		mKeyword = findViewById(R.id.keyword);
		mKeyword.setTypeface(FontManager.DefaultFont(this));

		mClearImg = findViewById(R.id.clearImg);
		mClearImg.setVisibility(View.INVISIBLE);
		mClearImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mKeyword.setText("");
			}
		});

		mKeyword2 = findViewById(R.id.keyword2);
		mKeyword2.setTypeface(FontManager.DefaultFont(this));

		mClearImg2 = findViewById(R.id.clearImg2);
		mClearImg2.setVisibility(View.INVISIBLE);
		mClearImg2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mKeyword2.setText("");
			}
		});

		mSearchBtn = findViewById(R.id.searchBtn);
		mSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hides the keyboard for both fields before searching so it does not cover the
				// results.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mKeyword.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(mKeyword2.getWindowToken(), 0);

				// 初始化搜索条件
				searchContext = new DiarySearchContext();

				// 标签
				if (!selectedTags.isEmpty()) {
					// Joins names with "#,#" in selectedTags order (newest first); for example
					// ["b","a"] gives "b#,#a". With no tags selected, tags is left as the fresh
					// context sets it.
					searchContext.tags = StringUtils.join(selectedTags, "#,#");
				}

				// 查询关键字列表
				List<String> keywordList = new ArrayList<String>();
				// Only non-empty fields become keywords, so there are zero, one or two keywords.
				if (!StringUtils.isEmpty(mKeyword.getText().toString())) {
					keywordList.add(mKeyword.getText().toString());
				}
				if (!StringUtils.isEmpty(mKeyword2.getText().toString())) {
					keywordList.add(mKeyword2.getText().toString());
				}
				searchContext.keywordList = keywordList;
				// A new search always starts descending. The button is set directly rather than
				// through setRightDesc, which would run query a second time.
				searchContext.isAsc = false;
				setRightBarButton("▼", new View.OnClickListener() {
					public void onClick(View v) {
						setRightAsc();
					}
				});
				setTitle(searchContext.displayTitle());
				query();
			}
		});

		// The clear button is visible only while the field holds text.
		mKeyword.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					mClearImg.setVisibility(View.VISIBLE);
				} else {
					mClearImg.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		mKeyword2.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same rule as the first field: show clear only while there is text.
				mClearImg2.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		mTagRow = findViewById(R.id.tagRowLayout);
		mTagRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTagSelector();
			}
		});

		mTagsTextView = findViewById(R.id.tagsTxtView);

	}

	/**
	 * 显示标签选择的Dialog
	 */
	private void showTagSelector() {
		// The dialog is built once and reused, so later opens keep its views and the tag list that
		// was read on the first open.
		if (tagDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.diary_tag);

			TagDataManager tagDataManager = new TagDataManager(DiaryApplication.getDbHelper().getReadableDatabase());
			LinkedList<Map<String, String>> tags = tagDataManager.getAllTags();
			if (tags != null) {
				for (Map<String, String> tagItem : tags) {
					// Adds a "dispname" entry to each tag map in place; both the picker entries
					// and the selected chips read it.
					tagItem.put("dispname", TagDataManager.dispname(tagItem.get("name")));
				}
			}
			View layout = this.getLayoutInflater().inflate(R.layout.dialog_tag_select, null);
			// Hides the new-tag input and its divider, because this dialog only picks existing
			// tags.
			layout.findViewById(R.id.new_tag_text).setVisibility(View.GONE);
			layout.findViewById(R.id.line1).setVisibility(View.GONE);
			FlowLayout flowLayout = layout.findViewById(R.id.tagFlowLayout);// 流式布局
			final LinearLayout tagsLinear = layout.findViewById(R.id.tagsLinear);

			for (Map<String, String> tag : tags) {
				TextViewEx txtView = new TextViewEx(this);
				txtView.setDisableDarkmode(true);
				// Each tag shows its display name followed by "、". The map is stored as the view
				// tag so the click handler can get the raw name.
				txtView.setText("" + tag.get("dispname") + "、");
				txtView.setPadding(0, Util.dp2px(this, 3), Util.dp2px(this, 3), Util.dp2px(this, 3));
				txtView.setTextSize(14);
				txtView.setTextColor(Color.DKGRAY);
				txtView.setTag(tag);
				flowLayout.addView(txtView); // 将标签添加到标签选择控件

				txtView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Map<String, String> tag = (Map<String, String>) view.getTag();
						String tagName = tag.get("name");
						// Skips tags already chosen, which keeps selectedTags and the chip row in
						// step.
						if (!selectedTags.contains(tagName)) {
							selectedTags.addFirst(tagName);
							addTagToSelect(tagsLinear, tag);
						}
					}
				});

			}

			// Finish updates the summary text through didSelectedTag and closes the dialog.
			layout.findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					didSelectedTag();
					if (tagDialog != null) {
                        tagDialog.dismiss();
                    }
				}
			});

			builder.setView(layout);
			tagDialog = builder.create();
		}
		tagDialog.show();
	}

	/**
	 * Builds the summary shown on the tag row. "#" goes before the first name and ",#" before each
	 * later one, so ["b","a"] gives "#" + dispname(b) + ",#" + dispname(a). An empty selection
	 * shows the notag string instead.
	 */
	private void didSelectedTag() {
		if (!selectedTags.isEmpty()) {
			StringBuilder tagsText = new StringBuilder();
			String prefix = "#";
			for (int i = 0; i < selectedTags.size(); i++) {
				String tagName = selectedTags.get(i);
				tagsText.append(prefix);
				tagsText.append(TagDataManager.dispname(tagName));
				prefix = ",#";
			}
			mTagsTextView.setText(tagsText.toString());
		}
		else {
			mTagsTextView.setText(getString(R.string.notag));
		}

		// tagDialog is non-null here because this method is only reached from the finish button
		// inside that dialog.
		tagDialog.dismiss();
	}

	/**
	 * Adds a chip for a newly selected tag at index 0 of the row, matching addFirst, so the chips
	 * read in the same order as selectedTags. Tapping a chip asks for confirmation, then removes
	 * the name from selectedTags and the chip from its parent.
	 */
	private void addTagToSelect(LinearLayout parent, Map<String, String> tag) {
		TextViewEx tagView = new TextViewEx(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			Util.dp2px(this, 28));
		layoutParams.setMargins(Util.dp2px(this, 4), 0, Util.dp2px(this, 4), 0);
		tagView.setLayoutParams(layoutParams);
		tagView.setText(tag.get("dispname"));
		tagView.setTextColor(Color.WHITE);
		tagView.setTextSize(14);
		tagView.setGravity(Gravity.CENTER);
		tagView.setBackgroundResource(R.drawable.dark_gray_round_bg);
		tagView.setPadding(Util.dp2px(this, 6), 0, Util.dp2px(this, 6), 0);
		tagView.setTag(tag);

		tagView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SearchResultActivity.this);
				builder.setMessage("要删除选中的标签吗？");
				builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Map<String, String> tag = (Map<String, String>) v.getTag();
						String tagName = tag.get("name");
						// The tag row's summary text is not changed here; it is refreshed only
						// when finish is tapped again.
						selectedTags.remove(tagName);
						// 从布局删除
						LinearLayout rowLinear = (LinearLayout) v.getParent();
						rowLinear.removeView(v);
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				builder.show();

			}
		});

		parent.addView(tagView, 0);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When an activity opened from here returns RESULT_CODE_SHOW_DIARY, its month and day (0
		// if missing) are passed on to this activity's caller with the same code, and this screen
		// closes.
		if (resultCode == CommonNames.RESULT_CODE_SHOW_DIARY) {
			Intent intent = new Intent();
			intent.putExtra("month", data.getIntExtra("month", 0));
			intent.putExtra("day", data.getIntExtra("day", 0));
			setResult(CommonNames.RESULT_CODE_SHOW_DIARY, intent);
			finish();
		}
	}
}

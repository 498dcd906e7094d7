/*
 * Edits one diary day entry. The activity takes a DayObject from saved state or the launching
 * intent and wraps it in a DayObjectWrapper, which every edit goes through. It hosts an
 * EditDiaryFragment that holds the text box and the photo strip. Buttons in the action bar's
 * custom view change location, weather, mood and tags on the wrapper. Save copies the fragment's
 * text into the wrapper and stores it; back asks before throwing changes away. The fragment calls
 * the activity's addAsset and deleteAsset so photo changes land on the wrapper, then redraws its
 * strip.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.model.asset.DiaryAsset;
import com.dalbevex.tenyear.model.asset.DiaryAssetPhoto;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.model.manager.SyncPhotoManager;
import com.dalbevex.tenyear.model.manager.TagDataManager;
import com.dalbevex.tenyear.model.objects.DayObject;
import com.dalbevex.tenyear.model.objects.DayObjectWrapper;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.LocationHelper;
import com.dalbevex.tenyear.util.StringUtil;
import com.dalbevex.tenyear.util.Util;
import com.dalbevex.tenyear.util.WeatherHelper;
import com.dalbevex.tenyear.view.TextViewEx;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import org.apmem.tools.layouts.FlowLayout;

/**
 * Host activity for editing one entry; the header fields and the text/photo fragment share the
 * entry through dayObjectWrapper and editDiaryFragment.
 */
public class EditDiaryActivity extends BaseActivity {


    /**
     * Built on the first tag tap and reused afterwards, so the chips and selection from the last
     * opening are still there when it is shown again.
     */
    private AlertDialog		tagDialog;

    private TextView titleView;
    private Button weather;
    private Button tag;
    private Button mood;
    private TextView subtitleView;

    /**
     * The entry as received, kept so it can go into the saved-instance bundle and the fragment's
     * arguments under "diary".
     */
    private DayObject           dayObject;
    /**
     * Every edit, the save, the delete and the changed checks go through this wrapper rather than
     * through dayObject directly.
     */
    private DayObjectWrapper    dayObjectWrapper;
    /**
     * Later code checks this for null before use, because the factory can return none.
     */
    private LocationHelper      locationHelper;

    @Override
    protected void onDestroy() {
        // Ends any location request that updateLocation may still have running.
        if (locationHelper != null) {
            locationHelper.stopRequestLocation();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under the same "diary" key that onCreate reads first, ahead of the intent extra,
        // when the activity is recreated.
        savedInstanceState.putParcelable("diary", dayObject);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_diary);

        // Saved state wins over the intent; if the bundle lacks the entry, the intent extra is
        // used instead.
        if (savedInstanceState != null) {
            dayObject = savedInstanceState.getParcelable("diary");
            if (dayObject == null) {
                dayObject = getIntent().getParcelableExtra("diary");
            }
        } else {
            dayObject = getIntent().getParcelableExtra("diary");
        }
        dayObjectWrapper = new DayObjectWrapper(dayObject);

        // After recreation the fragment manager restores the fragment by its tag; reusing it here
        // keeps a second EditDiaryFragment from being added to the container.
        if (savedInstanceState != null) {
            Fragment fragment = getFragmentManager().findFragmentByTag("EditFragment");
            if (fragment != null && fragment instanceof EditDiaryFragment) {
                editDiaryFragment = (EditDiaryFragment) fragment;
            }
        }

        // On a first launch the fragment gets the same entry through its arguments, and
        // getDayObject reads it from there.
        if (editDiaryFragment == null) {
            editDiaryFragment = new EditDiaryFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("diary", dayObject);
            editDiaryFragment.setArguments(bundle);

            getFragmentManager().beginTransaction().add(R.id.container, editDiaryFragment, "EditFragment").commit();
        }

        // The helper class is picked by a name held in a string resource.
        locationHelper = LocationHelper.instanceForClassName(this, getString(R.string.location_helper));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(dayObjectWrapper.getDate().dateString());
        actionBar.setCustomView(R.layout.edit_diary_head);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        // The custom view takes the title bar; the shared bar's own back, title and right button
        // step aside (the up arrow goes back).
        ((View) findViewById(R.id.toolbar_title).getParent()).setVisibility(View.GONE);

        View headView = actionBar.getCustomView();

        titleView = headView.findViewById(R.id.title);
        subtitleView = headView.findViewById(R.id.subtitle);
        weather = headView.findViewById(R.id.weather);
        mood = headView.findViewById(R.id.mood);
        tag = headView.findViewById(R.id.tag);
        // Blue means the entry has tags and white means none; didSelectedTag applies the same rule
        // after an edit.
        if (!StringUtil.isEmpty(dayObjectWrapper.getTags())) {
            tag.setTextColor(getResources().getColor(R.color.blue));
        } else {
            tag.setTextColor(Color.WHITE);
        }
        titleView.setClickable(true);

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapTitle();
            }
        });
        subtitleView.setClickable(true);
        subtitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapTitle();
            }
        });
        // The stored weather code names a drawable "weather<code>". For example, code 35 looks up
        // weather35. A code of zero or below keeps the layout's default image.
        if (dayObjectWrapper.getWeather() > 0) {
            try {
                weather.setBackgroundResource(getResources().getIdentifier(
                        String.format("weather%d", dayObjectWrapper.getWeather()), "drawable", getPackageName()));
            } catch (Resources.NotFoundException e) {
            }
        }

        // The mood uses the same scheme with drawables named "mood<code>".
        if (dayObjectWrapper.getMood() > 0) {
            try {
                mood.setBackgroundResource(getResources().getIdentifier(
                        String.format("mood%d", dayObjectWrapper.getMood()), "drawable", getPackageName()));
            } catch (Resources.NotFoundException e) {
            }
        }

        titleView.setText(dayObjectWrapper.getDate().dateString());

        // Only today's entry with no saved place asks for a location automatically, unless the
        // diary settings turned that off; other entries show what was stored.
        if (isToday() && !Settings.isSaveLocationDisabled() && StringUtil.isEmpty(dayObjectWrapper.getGeocode())) {
            updateLocation();
        } else {
            updateSubtitle(true);
        }

        headView.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapSave(v);
            }
        });
        weather.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapWeather(v);
            }
        });

        mood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapMood(v);
            }
        });
        tag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapTag(v);
            }
        });

    }

    /**
     * Fills the subtitle from the stored place and temperature, or shows the location error when
     * locationOK is false. The temperature is shown only when maxC differs from minC. For example,
     * maxC 21, minC 20 and place "X" give "21℃ X", while 0/0 (left by clearLocation or a fresh
     * lookup) shows only "X". An empty place hides the subtitle and lets the title take the full
     * height.
     */
    private void updateSubtitle(boolean locationOK) {
        if (locationOK) {

            String loc = dayObjectWrapper.getGeocode();
            String temp = null;
            if (dayObjectWrapper.getMaxC() != dayObjectWrapper.getMinC()) {
                temp = String.valueOf(dayObjectWrapper.getMaxC());
            }

            if (StringUtil.isEmpty(loc)) {
                subtitleView.setVisibility(View.GONE);
                titleView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                if (StringUtil.isEmpty(temp)) {
                    subtitleView.setText(loc);
                } else {
                    subtitleView.setText(temp + "℃ " + loc);
                }
                subtitleView.setVisibility(View.VISIBLE);
                titleView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        } else {
            subtitleView.setText(R.string.message_error_location);
            subtitleView.setVisibility(View.VISIBLE);
            titleView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed, so it gets the same unsaved-changes prompt as
        // the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void didTapTitle() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title_action);
        // The listener maps positions to actions by index: 0 updates the location, 1 clears it, 2
        // deletes the entry. Reordering this array changes which action runs.
        builder.setItems(new String[]{getString(R.string.action_update_location), getString(R.string.action_clear_location), getString(R.string.action_delete_diary)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 2) {
                    confirmDeleteDiary();
                } else if (which == 0) {
                    updateLocation();
                } else if (which == 1) {
					clearLocation();
				}
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private boolean isToday() {
		// Compares the entry's date with the current time formatted as "yyyyMMdd". Today's-only
		// behaviour such as the weather lookup depends on this match.
		return dayObjectWrapper.getDate().yymmddString().equals(DateUtil.timestampToString(new Date().getTime() / 1000, "yyyyMMdd"));
	}

	private void clearLocation() {
		// Zeroing both temperatures makes them equal, so a later updateSubtitle hides the
		// temperature as well.
		dayObjectWrapper.setGeocode("");
		dayObjectWrapper.setMaxC(0);
		dayObjectWrapper.setMinC(0);

		subtitleView.setVisibility(View.GONE);
		titleView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Asks the helper for the city name. If it is today's entry, it also fetches the weather and
	 * converts the maximum temperature. Nothing happens when no helper exists.
	 */
	private void updateLocation() {
        if (locationHelper != null) {
            // Placeholder text stays shown until a callback replaces it. An empty city name
            // triggers no update, so the placeholder remains.
            subtitleView.setText(R.string.message_requesting_location);
            locationHelper.getCityName(new LocationHelper.LocationListener() {
                @Override
                public void didLoadedLocation(String cityName, String latitude, String longitude) {
                    if (!StringUtil.isEmpty(cityName)) {
                        dayObjectWrapper.setGeocode(cityName);
                        // Old temperatures are reset so a reading from the previous place is never
                        // shown next to the new one.
                        dayObjectWrapper.setMaxC(0);
                        dayObjectWrapper.setMinC(0);
						if (isToday()) {
							WeatherHelper weatherHelper = new WeatherHelper(locationHelper.getCity());
							weatherHelper.getMaxTempForLocation(new WeatherHelper.WeatherListener() {
								@Override
								public void didLoadedWeather(String maxTemp, int weather) {
									if (maxTemp != null) {
										// matches() requires the whole string to be digits. So
										// "-3" or "72.5" are skipped and the temperatures stay 0.
										// An empty string passes the test but makes
										// Integer.valueOf throw, which the catch turns into 0/0.
										Pattern pattern = Pattern.compile("[0-9]*");
										Matcher isNum = pattern.matcher(maxTemp);
										if (isNum.matches()) {
											try {
												// Fahrenheit to Celsius
												float f = (Integer.valueOf(maxTemp) - 32) * 5.0f / 9;
												dayObjectWrapper.setMaxC((int) f);
												dayObjectWrapper.setMinC((int) f - 1);
											} catch (NumberFormatException e) {
												dayObjectWrapper.setMaxC(0);
												dayObjectWrapper.setMinC(0);
											}
										}
									}
									updateSubtitle(true);
									// A reported weather code goes through didSelectedWeather, so
									// it is combined with the code already stored, just like a
									// manual pick.
									if (weather > 0) {
										didSelectedWeather(weather);
									}
								}
							});
						} else {
							updateSubtitle(true);
						}
                    }
                }

                @Override
                public void didError() {
                    updateSubtitle(false);
                }
            });
        }

	}

    private void confirmDeleteDiary() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_delete_diary);
        // Cancel sits on the positive button and Delete on the negative one; only the Delete
        // button calls deleteDiary.
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteDiary();
            }
        });
        builder.show();
    }



    /**
     * All tags from the tag table, loaded once when the tag dialog is first built.
     */
    LinkedList<Map<String, String>> tags;


    public void didTapTag(View v) {
        // Built only once. Later taps show the same dialog, so the selection is not reloaded from
        // the wrapper.
        if (tagDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.diary_tag);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            final TagDataManager tagDataManager = new TagDataManager(DiaryApplication.getDbHelper().getReadableDatabase());
            tags = tagDataManager.getAllTags();

            View tagSelectView = getLayoutInflater().inflate(R.layout.dialog_tag_select, null);
            // The diary's tags show as chips in tagsLinear (a tap removes one); a tap on a tag in
            // the flowing list adds it; done also adds a tag typed in new_tag_text, as a new tag.
            final LinkedList<String> selectedTags = new LinkedList<>();
            final LinearLayout tagsLinear = tagSelectView.findViewById(R.id.tagsLinear);
            final EditText newTagText = tagSelectView.findViewById(R.id.new_tag_text);
            if (!StringUtil.isEmpty(dayObjectWrapper.getTags())) {
                // Stored tags are split on "#,#" and empty pieces are skipped. For example,
                // "a#,#b" gives chips a and b.
                for (String tagName : dayObjectWrapper.getTags().split("#,#")) {
                    if (!StringUtil.isEmpty(tagName)) {
                        addTagToSelect(tagsLinear, selectedTags, tagName);
                    }
                }
            }
            FlowLayout flowLayout = tagSelectView.findViewById(R.id.tagFlowLayout);
            // Every known tag is listed with a "、" separator. A tap adds it only if it is not
            // already selected, so the selection holds no duplicates.
            for (Map<String, String> tagItem : tags) {
                final String tagName = tagItem.get("name");
                TextViewEx txtView = new TextViewEx(this);
                txtView.setDisableDarkmode(true);
                txtView.setText(TagDataManager.dispname(tagName) + "、");
                txtView.setPadding(0, Util.dp2px(this, 3), Util.dp2px(this, 3), Util.dp2px(this, 3));
                txtView.setTextSize(14);
                txtView.setTextColor(Color.DKGRAY);
                txtView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!selectedTags.contains(tagName)) {
                            addTagToSelect(tagsLinear, selectedTags, tagName);
                        }
                    }
                });
                flowLayout.addView(txtView);
            }
            tagSelectView.findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A typed name is trimmed. It is added to the tag table and to the selection
                    // only when non-empty and not yet selected, then the box is cleared. For
                    // example, selected ["a"] plus typed " b " saves "a#,#b". An empty selection
                    // saves "".
                    String newTag = newTagText.getText().toString().trim();
                    if (!StringUtil.isEmpty(newTag) && !selectedTags.contains(newTag)) {
                        tagDataManager.addTag(newTag);
                        selectedTags.add(newTag);
                    }
                    newTagText.setText("");
                    // ZTAGS keeps the tag names joined by "#,#".
                    didSelectedTag(TextUtils.join("#,#", selectedTags));
                }
            });
            builder.setView(tagSelectView);
            tagDialog = builder.create();

        }
        tagDialog.show();
    }

    /**
     * Adds the name to the list and a matching chip to the parent. Tapping the chip removes both,
     * so the list and the chips stay in step. Sizes are given in dp and converted with Util.dp2px.
     */
    private void addTagToSelect(final LinearLayout parent, final List<String> selectedTags, final String tagName) {
        selectedTags.add(tagName);
        TextViewEx tagView = new TextViewEx(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                Util.dp2px(this, 28));
        layoutParams.setMargins(Util.dp2px(this, 4), 0, Util.dp2px(this, 4), 0);
        tagView.setLayoutParams(layoutParams);
        tagView.setText(TagDataManager.dispname(tagName));
        tagView.setTextColor(Color.WHITE);
        tagView.setTextSize(14);
        tagView.setGravity(Gravity.CENTER);
        tagView.setBackgroundResource(R.drawable.dark_gray_round_bg);
        tagView.setPadding(Util.dp2px(this, 6), 0, Util.dp2px(this, 6), 0);
        tagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTags.remove(tagName);
                parent.removeView(v);
            }
        });
        parent.addView(tagView);
    }

    /**
     * Stores the joined tag string, recolours the tag button the same way onCreate does, and hides
     * the reused dialog without destroying it.
     */
    private void didSelectedTag(String tagString) {
        dayObjectWrapper.setTags(tagString);
        if (!StringUtil.isEmpty(tagString)) {
            tag.setTextColor(getResources().getColor(R.color.blue));
        } else {
            tag.setTextColor(Color.WHITE);
        }
        tagDialog.dismiss();
    }

    public void didTapWeather(View v) {
        final View layout = getLayoutInflater().inflate(R.layout.dialog_weather_select, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_weather);

        builder.setView(layout);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        // A view's position in this array is the code passed on: 0 clears the weather, and 1 to 7
        // pick one of the seven choices.
        int[] ids = new int[] { R.id.clear, R.id.weather1, R.id.weather2, R.id.weather3,
                R.id.weather4, R.id.weather5, R.id.weather6, R.id.weather7 };
        for (int i = 0; i < ids.length; i++) {
            View view = layout.findViewById(ids[i]);
            final int index = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    didSelectedWeather(index);
                    dialog.dismiss();
                }
            });
        }

        dialog.show();
    }



    public void didTapMood(View v) {
        final View layout = getLayoutInflater().inflate(R.layout.dialog_mood_select, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_mood);

        builder.setView(layout);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();

        // Same position-to-code scheme as the weather dialog: 0 clears the mood, and 1 to 7 pick a
        // mood.
        int[] ids = new int[] { R.id.clear, R.id.mood1, R.id.mood2, R.id.mood3,
                R.id.mood4, R.id.mood5, R.id.mood6, R.id.mood7 };

        for (int i = 0; i < ids.length; i++) {
            View view = layout.findViewById(ids[i]);
            final int index = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    didSelectedMood(index);
                    dialog.dismiss();
                }
            });
        }

        dialog.show();
    }

    /**
     * The weather code holds up to two picks: the newest in the ones digit and the one before it
     * in the tens digit. For example, stored 3 and pick 5 gives 3 * 10 + 5 = 35. Stored 35 and
     * pick 2 gives 5 * 10 + 2 = 52. Picking the digit already in the ones place collapses the code
     * to that single digit. Zero clears the code and shows the weather2 image as the empty look.
     */
    private void didSelectedWeather(int weatherTag) {
        if (weatherTag == 0) {
            dayObjectWrapper.setWeather(0);
            weather.setBackgroundResource(R.drawable.weather2);
        } else {
            if (dayObjectWrapper.getWeather() % 10 != weatherTag) {
                int newWeather = dayObjectWrapper.getWeather() % 10;
                newWeather = newWeather * 10 + weatherTag;
                dayObjectWrapper.setWeather(newWeather);
            } else {
                dayObjectWrapper.setWeather(weatherTag);
            }
            weather.setBackgroundResource(getResources().getIdentifier(
                    String.format("weather%d", dayObjectWrapper.getWeather()), "drawable", getPackageName()));
        }
    }

    /**
     * Mood is a single code with no history; zero clears it and shows the mood2 image.
     */
    private void didSelectedMood(int moodTag) {
        dayObjectWrapper.setMood(moodTag);
        if (moodTag == 0) {
            mood.setBackgroundResource(R.drawable.mood2);
        } else {
            mood.setBackgroundResource(getResources().getIdentifier(
                    String.format("mood%d", dayObjectWrapper.getMood()), "drawable", getPackageName()));
        }
    }


    public void didTapSave(View v) {

        // The text lives in the fragment's EditText, so it is copied into the wrapper before
        // saving. Clearing delflag makes the saved entry count as not deleted.
        dayObjectWrapper.setContent(editDiaryFragment.getDiaryText());
        dayObjectWrapper.setDelflag(false);
        dayObjectWrapper.save();
        // RESULT_FIRST_USER is the same result that deleteDiary and a discard after photo changes
        // send back.
        setResult(RESULT_FIRST_USER);
        finish();
    }

    private void deleteAsset(String path) {
        // Called from the fragment's delPhoto when the photo viewer reports a deletion.
        dayObjectWrapper.delAsset(path);
    }

    private void deleteDiary() {
        dayObjectWrapper.delete();
        setResult(RESULT_FIRST_USER);
        finish();
    }

    private void addAsset(String name) {
        // Called from the fragment's savePhoto with the file name of a photo it has just stored.
        dayObjectWrapper.addAsset(DiaryAsset.assetWithPath(name));
    }

    @Override
    public void onBackPressed() {
        // The text is copied first so isChanged also sees edits made in the text box.
        dayObjectWrapper.setContent(editDiaryFragment.getDiaryText());
        if (!dayObjectWrapper.isChanged() && !dayObjectWrapper.isPhotoChanged()) {
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_alert_cancel).setMessage(R.string.msg_alert_cancel);
            builder.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The "yes" answer on the negative button discards the edits. Photos are written to
            // storage and the sync list in savePhoto when picked, so the caller still gets
            // RESULT_FIRST_USER if photos changed.
            builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dayObjectWrapper.isPhotoChanged()) {
                        setResult(RESULT_FIRST_USER);
                    }
                    finish();
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Either found by the "EditFragment" tag or created in onCreate; save and back read the diary
     * text from it.
     */
    EditDiaryFragment editDiaryFragment;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so only the up arrow shows.
        return true;
    }

    /**
     * Shows the entry's text and a strip of photo thumbnails ending in an add button. It sends
     * picked or deleted photos back to the activity through addAsset and deleteAsset.
     */
    public static class EditDiaryFragment extends Fragment {

        private DayObject dayObject;
        private LinearLayout diaryPhotos;
        private ImageView addPhoto;
        private EditText diaryText;
        private boolean isPhotoChanged;

        public String getDiaryText() {
            return diaryText.getText().toString();
        }

        /**
         * Loads the entry from the arguments on first use. savePhoto reads the dayObject field
         * directly, relying on onCreateView having already called this.
         */
        private DayObject getDayObject() {
            if (dayObject == null) {
                dayObject = getArguments().getParcelable("diary");
            }
            return dayObject;
        }

        /**
         * Removes the asset through the activity, then rebuilds the whole strip from the entry's
         * asset list.
         */
        public void delPhoto(String path) {
            ((EditDiaryActivity) getActivity()).deleteAsset(path);
            layoutPhotos();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_edit_diary, container, false);
            diaryText = rootView.findViewById(R.id.diary_text);

            // An empty entry starts with the diary template from settings, if one is set;
            // otherwise the cursor is placed after the existing text.
            if (StringUtil.isEmpty(getDayObject().content)) {
                String s = Settings.getDiaryTemplate();
                if (!StringUtil.isEmpty(s)) {
                    diaryText.setText(s);
                }
            } else {
                diaryText.setText(getDayObject().content);
                diaryText.setSelection(getDayObject().content!=null?getDayObject().content.length():0);
            }

            diaryPhotos = rootView.findViewById(R.id.photosLinear);
            layoutPhotos();
            return rootView;
        }

        private void layoutPhotos() {
            // Rebuilds the strip from scratch. Each asset whose local file exists gets a thumbnail
            // up to 240 px. Assets whose file is missing are removed from the photo table instead.
            // The add button is always appended last.
            diaryPhotos.removeAllViews();
            if (getDayObject().assets != null && getDayObject().assets.size() > 0) {
                for (DiaryAsset dayObjectAsset : getDayObject().assets) {
                    String path = PhotoDataManager.localPathForName(dayObjectAsset.getAssetPath());
                    File f = new File(path);
                    if (f.exists()) {
                        ImageView imageView = new ImageView(getActivity());
                        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        pp.setMargins(6, 6, 6, 6);
                        imageView.setLayoutParams(pp);
                        imageView.setAdjustViewBounds(true);
                        imageView.setMaxHeight(240);
                        imageView.setMaxWidth(240);
                        imageView.setImageBitmap(dayObjectAsset.getThumImage());
                        diaryPhotos.addView(imageView);

                        imageView.setClickable(true);
                        if (dayObjectAsset instanceof DiaryAssetPhoto) {
                            final String finalTitle = getDayObject().date.monthDayString();
                            // The viewer gets the photos only, so the tapped one is found by name.
                            final String finalName = dayObjectAsset.getAssetPath();
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ArrayList<String> photos = new ArrayList<>();
                                    for (DiaryAsset dayObjectAsset : getDayObject().assets) {
                                        if (dayObjectAsset instanceof DiaryAssetPhoto) {
                                            photos.add(dayObjectAsset.getAssetPath());
                                        }
                                    }
                                    Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                                    intent.putExtra("photos", photos);
                                    intent.putExtra("title", finalTitle);
                                    // The viewer receives only photo assets, so the tapped one is
                                    // found by name; indexOf gives -1 if it is absent.
                                    intent.putExtra("selected", photos.indexOf(finalName));
                                    intent.putExtra("candel", true);
                                    startActivityForResult(intent, REQUEST_IMAGE);
                                }
                            });
                        }
                    } else {
                        PhotoDataManager photoDataManager = new PhotoDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
                        photoDataManager.deletePhoto(path);
                    }
                }
            }

            addPhoto = new ImageView(getActivity());
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(240,
                    240);
            addPhoto.setLayoutParams(pp);
            addPhoto.setImageDrawable(getResources().getDrawable(R.drawable.camera_light));
            addPhoto.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_photo));
            addPhoto.setScaleType(ImageView.ScaleType.CENTER);
            addPhoto.setClickable(true);
            addPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImagePicker();
                }
            });
            diaryPhotos.addView(addPhoto);
        }

        private void savePhoto(String path) {

            PhotoDataManager photoDataManager = new PhotoDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
            // Builds a new path from the entry's year, month and day, then copies the picked file
            // there with the orientation read from MediaStore.
            String pathForDate = photoDataManager.getNewPhotoPathForYMD(dayObject.date.year, dayObject.date.month, dayObject.date.day, "jpg");

            int orientation = resolveImageOrientation(path);

            String toPath = photoDataManager.saveDevicePhotoToPath(getActivity(), Uri.fromFile(new File(path)), orientation, pathForDate, dayObject.diaryid);

            // A failed copy returns null; in that case nothing is recorded and no thumbnail is
            // added.
            if (toPath == null) {
                return;
            }

            String name = StringUtil.getFileName(pathForDate);

            // The file name is queued for sync and saved before the asset is added to the entry
            // through the activity.
            SyncPhotoManager syncPhotoManager = SyncPhotoManager.getInstance();
            syncPhotoManager.addPhoto(name);
            syncPhotoManager.save();

            ((EditDiaryActivity) getActivity()).addAsset(name);

            ImageView imageView = new ImageView(getActivity());
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            pp.setMargins(6, 6, 6, 6);
            imageView.setLayoutParams(pp);
            imageView.setAdjustViewBounds(true);
            imageView.setMaxHeight(240);
            imageView.setMaxWidth(240);
            imageView.setImageBitmap(BitmapFactory.decodeFile(toPath));
            // Inserted just before the add button, so the button stays at the end of the strip.
            diaryPhotos.addView(imageView, diaryPhotos.indexOfChild(addPhoto));
            isPhotoChanged = true;

            imageView.setClickable(true);
            final String finalTitle = getDayObject().date.monthDayString();
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> photos = new ArrayList<>();
                    for (DiaryAsset dayObjectAsset : getDayObject().assets) {
                        if (dayObjectAsset instanceof DiaryAssetPhoto) {
                            photos.add(dayObjectAsset.getAssetPath());
                        }
                    }
                    Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                    intent.putExtra("photos", photos);
                    intent.putExtra("title", finalTitle);
                    intent.putExtra("selected", photos.indexOf(name));
                    intent.putExtra("candel", true);
                    startActivityForResult(intent, REQUEST_IMAGE);
                }
            });
        }


        /**
         * Shared by the picker and the photo viewer; onActivityResult tells them apart by the
         * result code.
         */
        private final static int REQUEST_IMAGE = 997;

        // 显示选择器
        private void showImagePicker() {
            Intent picker = new Intent(getActivity(), MultiImageSelectorActivity.class);

            picker.putExtra("show_camera", true); // 是否显示拍摄图片
            picker.putExtra("max_select_count", 10); // 最大选择个数
            picker.putExtra("select_count_mode", 1);
            // Picked paths come back in onActivityResult under "select_result".
            startActivityForResult(picker, REQUEST_IMAGE);
        }


        // 结果处理
        private void didSelectedPhotos(List<String> photos) {
            // Saves each picked path in order; a failed save skips only that photo.
            for (String photo : photos) {
                savePhoto(photo);
            }
        }

        /**
         * Looks up the MediaStore row for a file path, or returns null when there is none (a file
         * outside the media store gets no row: MediaStore refuses a written _data). The cursor is
         * closed on both branches.
         */
        public static Uri getImageContentUri(Context context, String imagePath) {
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { imagePath }, null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/images/media");
                cursor.close();
                return Uri.withAppendedPath(baseUri, "" + id);
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }
        }

        public int resolveImageOrientation(String imagePath) {
            // Returns -1 when the orientation is unknown: no activity, no MediaStore row, or an
            // empty query. Otherwise it returns the last row's orientation value.
            int rotation = -1;

            if (getActivity() == null) {
                return rotation;
            }

            Uri imageUri = getImageContentUri(getActivity(), imagePath);
            if (imageUri == null) {
                return rotation;
            }
            Cursor cursor = getActivity().getContentResolver().query(imageUri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.SIZE },
                null,
                null,
                null);

            if (cursor != null && cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    Log.d("resolveImageOrientation", "Media Size " + cursor.getLong(1));
                    rotation = cursor.getInt(0);
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            Log.d("resolveImageOrientation", "Media Rotation " + rotation);
            return rotation;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // The picker returns RESULT_OK with the chosen paths. The photo viewer returns
            // RESULT_CODE_PHOTO_DELETED with the deleted photo's name under "photo".
            if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
                //获取选择器返回的数据
                ArrayList<String> images = data.getStringArrayListExtra("select_result");
                didSelectedPhotos(images);
            }

            // photo deleted in the photo viewer
            if (requestCode == REQUEST_IMAGE && resultCode == CommonNames.RESULT_CODE_PHOTO_DELETED) {
                delPhoto(data.getStringExtra("photo"));
            }

            // After any return, including a cancel, focus goes back to the text box and the soft
            // keyboard is adjusted.
            diaryText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(diaryText,InputMethodManager.SHOW_IMPLICIT);
            imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}

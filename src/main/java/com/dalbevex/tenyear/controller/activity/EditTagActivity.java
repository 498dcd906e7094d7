/*
 * Renames one diary tag. It is launched for a result with the tag's name, add time and display
 * name, and the field shows the display name, or the raw name when the display name is empty.
 * Change passes the field's text to TagDataManager, keyed by the original name and add time, and
 * then closes the screen.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.model.manager.TagDataManager;

public class EditTagActivity extends BaseActivity {

    /**
     * Returns without opening the screen when there is no activity or no tag name, since the name
     * is part of the key the save needs.
     */
    public static void StartActivity(Activity activity, String tagname, String addTime, String dispname) {
        if (activity == null) return;
        if (TextUtils.isEmpty(tagname)) return;

        Intent intent = new Intent(activity, EditTagActivity.class);
        intent.putExtra("tagname", tagname);
        intent.putExtra("addtime", addTime);
        intent.putExtra("dispname", dispname);
        // Started with INTENT_REQUEST_EDIT_TAG so the caller's onActivityResult can tell this
        // screen's return apart from others.
        activity.startActivityForResult(intent, CommonNames.INTENT_REQUEST_EDIT_TAG);
    }

    private String tagname;
    private String addtime;
    private String dispname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_tag);

        setTitle(R.string.diary_tag);

        Intent intent = getIntent();
        tagname = intent.getStringExtra("tagname");
        addtime = intent.getStringExtra("addtime");
        dispname = intent.getStringExtra("dispname");

        EditText valuetagname = findViewById(R.id.value_tagname);
        // An empty or missing display name falls back to the raw tag name.
        if (TextUtils.isEmpty(dispname)) {
            valuetagname.setText(tagname);
        } else {
            valuetagname.setText(dispname);
        }

        findViewById(R.id.btn_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapSave();
            }
        });
    }

    private void didTapSave() {
        // Each save opens its own manager on the writable database.
        TagDataManager manager = new TagDataManager(DiaryApplication.getDbHelper().getWritableDatabase());

        EditText valuetagname = findViewById(R.id.value_tagname);
        // The name and add time from the intent pick the tag; the field's text is passed exactly
        // as typed, even when it is empty.
        manager.editTag(tagname, addtime, valuetagname.getText().toString());

        finish();
    }
}

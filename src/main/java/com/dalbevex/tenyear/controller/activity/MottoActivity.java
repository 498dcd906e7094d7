/*
 * Edits one text setting, chosen by a key passed in the intent, in a single text field. onCreate
 * reads the current value from Settings and places the cursor at its end. The done button stores
 * the edited text under the same key and closes the screen.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.util.FontManager;

public class MottoActivity extends BaseActivity {

    /**
     * Extra name under which StartForKey passes the settings key, and from which onCreate reads it
     * back.
     */
    public static String KEY_NAME = "motto_key";

    private String key;
    private EditText textView;

    public static void StartForKey(Activity activity, String key) {
        Intent intent = new Intent(activity, MottoActivity.class);
        intent.putExtra(KEY_NAME, key);
        activity.startActivityForResult(intent, CommonNames.INTENT_REQUEST_MOTTO);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motto);
        setTitle(R.string.title_motto);
        setToolbarTitle(getString(R.string.title_motto));

        this.key = getIntent().getStringExtra(KEY_NAME);
        this.textView = findViewById(R.id.diary_template_text);

        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapDone();
            }
        });

        String oldTextValue = Settings.getStringValue(key);
        textView.setText(oldTextValue);
        // When no value is stored, the field stays empty and the cursor sits at 0.
        textView.setSelection(oldTextValue == null ? 0 : oldTextValue.length());
        textView.setTypeface(FontManager.DefaultFont(this));
    }

    private void didTapDone() {
        String newTextValue = textView.getText().toString();
        // The text is saved as typed, including an empty string, and no result is set before
        // finish.
        Settings.setStringValue(key, newTextValue);
        finish();
    }

}

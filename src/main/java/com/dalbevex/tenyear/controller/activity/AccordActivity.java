/*
 * Runs as a screen that returns a result: startActivity launches it with the caller's request
 * code. Each button stores its CommonNames result code and finishes, so the caller reads the
 * choice in onActivityResult.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;

/**
 * The privacy agreement: the policy text with agree (result 11) and disagree (result 12).
 */
public class AccordActivity extends BaseActivity {

    public static void startActivity(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, AccordActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accord);
        setToolbarTitle(getString(R.string.accord_title));

        findViewById(R.id.agree).setOnClickListener(view -> {
            // The result is set before finish() so it is delivered as the activity closes.
            setResult(CommonNames.RESULT_CODE_AGREE);
            finish();
        });
        findViewById(R.id.disagree).setOnClickListener(view -> {
            setResult(CommonNames.RESULT_CODE_NOT_AGREE);
            finish();
        });
    }
}

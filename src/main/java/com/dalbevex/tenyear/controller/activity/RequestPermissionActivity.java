/*
 * Asks for Android runtime permissions, either through a dedicated screen that shows an
 * explanatory message or directly from the calling activity. The static entry point picks the path
 * by locale. For "cn" it starts this activity with the permission array and the message as extras.
 * Otherwise the caller requests the photo permission set itself. Once shown, the activity requests
 * the permissions at creation, lets the user retry with a button, and closes on any resume where
 * haveRuntimePermission reports them held.
 */
package com.dalbevex.tenyear.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.util.BusinessUtil;
import com.dalbevex.tenyear.util.LocalUtil;

public class RequestPermissionActivity extends BaseActivity {

    private static final String TAG = "RequestPermissionActivity";

    private static final String PERMISSIONS_KEY = "PERMISSIONS_KEY";
    private static final String MESSAGE_KEY = "MESSAGE_KEY";


    /**
     * A null activity is ignored. Outside the "cn" locale the permissions and message arguments go
     * unused. BusinessUtil.GetPhotoPermissions() is requested instead, with no callback.
     */
    public static void RequestRunTimePermission(BaseActivity activity, String[] permissions, String message) {

        if (activity == null) {
            return;
        }

        if ("cn".equals(LocalUtil.getLocaleName(activity))) {
            Intent intent = new Intent(activity, RequestPermissionActivity.class);
            intent.putExtra(PERMISSIONS_KEY, permissions);
            intent.putExtra(MESSAGE_KEY, message);
            // Started for a result with request code 959, so the caller's onActivityResult sees
            // when this screen closes.
            activity.startActivityForResult(intent, 959);
        }
        else {
            activity.requestRunTimePermission(BusinessUtil.GetPhotoPermissions(), null);
        }

    }

    /**
     * Read from the intent in onCreate and checked again in onResume. It stays null if the extra
     * was absent.
     */
    private String[] permissions = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_permission);

        updateRightBarButtonImportant();
        setTitle("");

        hideRightBarButton();
        permissions = getIntent().getStringArrayExtra(PERMISSIONS_KEY);
        String message = getIntent().getStringExtra(MESSAGE_KEY);

        TextView textView = findViewById(R.id.message_text);
        textView.setText(message);


        // Asks once right away. The manual_request button repeats the same request so the user can
        // try again after dismissing the system dialog.
        requestRunTimePermission(permissions, null);

        findViewById(R.id.manual_request).setOnClickListener((view)-> {
            requestRunTimePermission(permissions, null);
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume also runs after the system permission dialog closes, so granting there ends
        // this screen without a separate result callback.
        boolean havePermission = haveRuntimePermission(permissions);
        if (havePermission) {
            //同意了
            finish();
        }
    }

}

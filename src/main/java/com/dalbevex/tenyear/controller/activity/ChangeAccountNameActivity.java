/*
 * Changes the cloud account's login name. The form takes a new name and the current password,
 * posts both to the "changeaccountname" endpoint while a loading dialog is shown, and handles the
 * reply on the main thread. A reply with ok 1 and a non-empty "mail" replaces the stored
 * "riji_mail_key" value and closes the screen once the confirmation dialog is dismissed. Any other
 * reply shows the server's error_message, and a transport error shows a retry message.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.common.LoadingDialog;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.util.BusinessUtil;
import com.dalbevex.tenyear.util.CommonCallback;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeAccountNameActivity extends BaseActivity {
    /**
     * Starts for a result under INTENT_REQUEST_CHANGE_ACCOUNT_NAME; a null activity does nothing.
     */
    public static void StartActivity(final Activity context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ChangeAccountNameActivity.class);

        context.startActivityForResult(intent, CommonNames.INTENT_REQUEST_CHANGE_ACCOUNT_NAME);
    }

    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_account_name);
        setTitle(R.string.title_change_account_name);

        // The current name is shown only while the cloud connection is authorized.
        if (RijiCloudConnect.getInstance().isAuthorized()) {
            TextView curAccountText = findViewById(R.id.cur_account);
            curAccountText.setText(Settings.getStringValue("riji_mail_key"));
        }

        View changeButton = findViewById(R.id.btn_change);
        changeButton.setOnClickListener((v) -> didTapChange());
    }

    private void didTapChange() {
        EditText emailEdit = findViewById(R.id.value_new_account);
        String email = emailEdit.getText().toString();

        EditText passwordEdit = findViewById(R.id.value_password);
        String password = passwordEdit.getText().toString();

        // The password is checked before the new name; if either is empty, an alert appears and
        // nothing is sent.
        if (TextUtils.isEmpty(password)) {
            BusinessUtil.alert(getString(R.string.title_change_account_name), getString(R.string.need_password), this);
            return;
        }

        if (TextUtils.isEmpty(email)) {
            BusinessUtil.alert(getString(R.string.title_change_account_name), getString(R.string.need_password), this);
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("newname", email);
            params.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request keeps only a weak reference to the activity, so a reply that arrives after
        // the activity is gone returns without touching the UI.
        WeakReference<ChangeAccountNameActivity> weakself = new WeakReference<>(this);

        LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.message_loading));
        loadingDialog.show();

        RijiCloudConnect.getInstance().getClient().post("changeaccountname", params, new CommonCallback.JSONCallback() {
            @Override
            public void handler(JSONObject value, String error) {
                if (weakself.get() == null) {
                    return;
                }
                // The reply is moved onto the main thread through mHandler before any dialog or
                // view is touched.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error != null) {
                            loadingDialog.dismiss(weakself.get().getString(R.string.sync_error_retry_after), null);
                        } else {
                            // Both conditions must hold: ok 1 with an empty mail value goes to the
                            // error branch and leaves the stored name unchanged.
                            if (value.optInt("ok") == 1 && !TextUtils.isEmpty(value.optString("mail"))) {
                                Settings.setStringValue("riji_mail_key", value.optString("mail"));

                                loadingDialog.dismiss(getString(R.string.msg_change_finished), new LoadingDialog.DismissCallback() {
                                    @Override
                                    public void didDismiss() {
                                        finish();
                                    }
                                });
                            } else {
                                loadingDialog.dismiss();
                                String message = value.optString("error_message");
                                BusinessUtil.alert(ChangeAccountNameActivity.this.getString(R.string.title_change_account_name),
                                        message, weakself.get());
                            }
                        }
                    }
                });
            }
        });

    }

}

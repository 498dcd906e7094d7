/*
 * Changes the cloud account password. The form takes the old password and a new one entered twice,
 * checks them locally, then posts all three to the "changepassword" endpoint while a loading
 * dialog is shown. The reply is handled on the main thread: ok 1 with a non-empty access token
 * stores the new access and refresh tokens and closes the screen once the confirmation dialog is
 * dismissed. Otherwise the server's error_message is shown in an alert, or a retry message on a
 * transport error.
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

public class ChangePasswordActivity extends BaseActivity {

    /**
     * Starts for a result under INTENT_REQUEST_CHANGE_PASSWORD; a null activity does nothing.
     */
    public static void StartActivity(final Activity context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ChangePasswordActivity.class);

        context.startActivityForResult(intent, CommonNames.INTENT_REQUEST_CHANGE_PASSWORD);
    }

    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setTitle(R.string.change_password);

        // The account name is shown only while the cloud connection is authorized.
        if (RijiCloudConnect.getInstance().isAuthorized()) {
            TextView curAccountText = findViewById(R.id.cur_account);
            curAccountText.setText(Settings.getStringValue("riji_mail_key"));
        }

        View changeButton = findViewById(R.id.btn_change);
        changeButton.setOnClickListener((v) -> didTapChange());
    }

    private void didTapChange() {
        EditText newPasswordEdit = findViewById(R.id.value_new_password);
        String newpassword = newPasswordEdit.getText().toString();

        EditText newPasswordConfirmEdit = findViewById(R.id.value_new_password_confirm);
        String newpassword_confirm = newPasswordConfirmEdit.getText().toString();

        EditText oldPasswordEdit = findViewById(R.id.value_password);
        String oldpassword = oldPasswordEdit.getText().toString();

        // Checks run in order: old password present, new password present, then confirmation equal
        // to the new one. The first failure shows an alert and sends nothing.
        if (TextUtils.isEmpty(oldpassword)) {
            BusinessUtil.alert(getString(R.string.change_password), getString(R.string.need_old_password),
                    this);
            return;
        }

        if (TextUtils.isEmpty(newpassword)) {
            BusinessUtil.alert(getString(R.string.change_password), getString(R.string.need_new_password), this);
            return;
        }

        if (!newpassword.equals(newpassword_confirm)) {
            BusinessUtil.alert(getString(R.string.change_password), getString(R.string.need_new_password_confirm_not_match), this);
            return;
        }

        // The confirmation is sent along with the new password, even though it has already been
        // matched locally.
        JSONObject params = new JSONObject();
        try {
            params.put("oldpassword", oldpassword);
            params.put("newpassword", newpassword);
            params.put("newpassword_confirm", newpassword_confirm);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only a weak reference is held, so a reply that comes after the activity is gone is
        // dropped before any UI work.
        WeakReference<ChangePasswordActivity> weakself = new WeakReference<>(this);

        LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.message_loading));
        loadingDialog.show();

        RijiCloudConnect.getInstance().getClient().post("changepassword", params, new CommonCallback.JSONCallback() {
            @Override
            public void handler(JSONObject value, String error) {
                if (weakself.get() == null) {
                    return;
                }
                // Posting through mHandler makes the dialog and alert calls run on the main
                // thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error != null) {
                            loadingDialog.dismiss(weakself.get().getString(R.string.sync_error_retry_after), null);
                        } else {
                            // A missing access token counts as failure even when ok is 1. The
                            // refresh token is read with optString, so a missing one is passed as
                            // an empty string.
                            if (value.optInt("ok") == 1 && !TextUtils.isEmpty(value.optString("accesstoken"))) {
                                RijiCloudConnect.getInstance().updateAccessToken(value.optString("accesstoken"), value.optString("refreshtoken"));

                                // The screen closes only after the confirmation dialog is
                                // dismissed.
                                loadingDialog.dismiss(getString(R.string.msg_change_finished), new LoadingDialog.DismissCallback() {
                                    @Override
                                    public void didDismiss() {
                                        finish();
                                    }
                                });
                            } else {
                                loadingDialog.dismiss();
                                String message = value.optString("error_message");
                                BusinessUtil.alert(ChangePasswordActivity.this.getString(R.string.change_password),
                                        message, weakself.get());
                            }
                        }
                    }
                });
            }
        });

    }

}

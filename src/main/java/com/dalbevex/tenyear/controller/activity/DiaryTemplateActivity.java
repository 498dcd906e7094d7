/*
 * Edits the diary template, loaded from Settings with the cursor placed at the end. Done always
 * stores the text locally first. When the cloud client is authorized, it then posts the text under
 * "template" to "client_template" behind a loading dialog and closes the screen once the reply
 * arrives, whether it succeeded or failed. When not authorized, the screen stays open after
 * saving.
 */
package com.dalbevex.tenyear.controller.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.LoadingDialog;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.util.CommonCallback;
import com.dalbevex.tenyear.util.FontManager;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class DiaryTemplateActivity extends BaseActivity {

    private EditText textView;

    /**
     * Created on the main thread; it moves the network callback back onto that thread before the
     * dialog and activity are touched.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diary_template);

        textView = findViewById(R.id.diary_template_text);

        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapDone();
            }
        });

        String value = Settings.getDiaryTemplate();
        textView.setText(value);
        // A null template puts the cursor at 0 instead of at the end.
        textView.setSelection(value == null ? 0 : value.length());

        textView.setTypeface(FontManager.DefaultFont(this));
    }

    private void didTapDone() {
        String value = textView.getText().toString();
        Settings.setDiaryTemplate(value);

        RijiCloudConnect rijiCloudConnect = RijiCloudConnect.getInstance();
        // The local copy is already saved at this point, so a signed-out user keeps the edit with
        // no network call.
        if (!rijiCloudConnect.isAuthorized()) {
            return;
        }

        JSONObject objparams = new JSONObject();
        try {
            objparams.put("template", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The callback holds only a weak reference, so a closed activity is not kept alive by the
        // pending request, and a cleared reference ends the callback early.
        final WeakReference<DiaryTemplateActivity> weakself = new WeakReference<>(this);
        final LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.message_loading));
        loadingDialog.show();
        rijiCloudConnect.getClient().post("client_template", objparams, new CommonCallback.JSONCallback() {
            @Override
            public void handler(JSONObject jsonObject, final String error) {
                if (weakself.get() == null) return;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An error only changes the dialog's closing message; the screen closes
                        // either way and the template stays saved locally.
                        if (error != null) {
                            loadingDialog.dismiss(weakself.get().getString(R.string.sync_error_retry_after), null);
                        } else {
                            loadingDialog.dismiss();
                        }
                        weakself.get().finish();
                    }
                });
            }
        });
    }
}

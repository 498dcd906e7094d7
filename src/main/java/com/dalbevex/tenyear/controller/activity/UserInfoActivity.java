/*
 * Shows the signed-in cloud account with the stored mail, a round avatar, and rows leading to the
 * password screen, the mail screen and log out. onCreate wires the three rows once. onResume
 * reloads the mail from Settings and the avatar from DiaryInfo each time the screen comes back, so
 * changes made on the sub-screens appear. Log out goes through a confirmation dialog, then calls
 * FastSyncClient's logout and closes this screen.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.model.DiaryInfo;
import com.dalbevex.tenyear.model.FastSyncClient;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.util.StringUtil;
import com.dalbevex.tenyear.util.Util;

import java.io.File;

/**
 * The signed-in cloud account: its picture and mail, and the ways to change the password, change
 * the account mail or log out.
 */
public class UserInfoActivity extends BaseActivity {

    /**
     * Static entry point used by other screens; a null activity is ignored instead of throwing.
     */
    public static void StartActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.startActivity(new Intent(activity, UserInfoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        setTitle(R.string.str_riji_account);

        // Each sub-screen is started from this activity, so returning from it runs onResume here
        // and refreshes the shown data.
        findViewById(R.id.cell_change_password).setOnClickListener(v -> ChangePasswordActivity.StartActivity(this));
        findViewById(R.id.cell_change_account_name).setOnClickListener(v -> ChangeAccountNameActivity.StartActivity(this));
        findViewById(R.id.cell_logout).setOnClickListener(v -> didTapLogout());
    }

    /**
     * Read again on every return, so a changed mail shows at once.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((TextView) findViewById(R.id.user_mail)).setText(Settings.getStringValue("riji_mail_key"));

        // The avatar is drawn from a local file only when DiaryInfo has a non-empty picture name
        // and PhotoDataManager maps it to a local path. In every other case, such as no picture or
        // one with no local copy, the bundled placeholder is shown.
        ImageView userpicView = findViewById(R.id.img_userpic);
        String userpic = DiaryInfo.getInstance().getUserpic();
        if (!StringUtil.isEmpty(userpic) && PhotoDataManager.localPathForName(userpic) != null) {
            // The image is requested at 60dp square, and the 30dp radius is half of that side;
            // circleCrop draws it round.
            int size = Util.dp2px(this, 60);
            RequestOptions options = RequestOptions
                    .bitmapTransform(new RoundedCorners(Util.dp2px(this, 30)))
                    .override(size, size)
                    .circleCrop();
            // The local path is looked up again here; the check above already proved it is not
            // null.
            Glide.with(this).load(new File(PhotoDataManager.localPathForName(userpic))).apply(options).into(userpicView);
        } else {
            Glide.with(this).load(R.drawable.icon_userpic_big).into(userpicView);
        }
    }

    /**
     * Asks first, as the sync screen does: log out is the negative button, cancel the positive one.
     */
    private void didTapLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sync_state_login);
        builder.setNegativeButton(R.string.sync_logout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Logout runs before finish, so the previous screen resumes with the account
                // already signed out.
                FastSyncClient.getInstance().logout();
                finish();
            }
        });
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}

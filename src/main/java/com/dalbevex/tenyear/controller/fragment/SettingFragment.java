/*
 * Builds the settings tab: onCreateView inflates the layout and wires each cell to a handler that
 * opens another activity, shows a dialog or changes a stored setting. It also keeps references to
 * the views that later updates rewrite. State lives in Settings and in singletons such as
 * RijiCloudConnect, PrimeHelper and DiaryDashboard, and the fragment reads it again on each
 * onResume through updateLockPatternSwitch and updateUI, so changes made in the activities it
 * launches show when it returns. Toggling dark mode restarts MainTabActivity so the layout is
 * built again in the new mode.
 */
package com.dalbevex.tenyear.controller.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.AccordActivity;
import com.dalbevex.tenyear.controller.activity.DiarySettingActivity;
import com.dalbevex.tenyear.controller.activity.MainTabActivity;
import com.dalbevex.tenyear.controller.activity.PdfOutputActivity;
import com.dalbevex.tenyear.controller.activity.PrimeActivity;
import com.dalbevex.tenyear.controller.activity.RijiSyncActivity;
import com.dalbevex.tenyear.controller.activity.UserInfoActivity;
import com.dalbevex.tenyear.controller.activity.lock.LockActivity;
import com.dalbevex.tenyear.model.DiaryDashboard;
import com.dalbevex.tenyear.model.DiaryInfo;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.util.BusinessUtil;
import com.dalbevex.tenyear.util.FormatUtil;
import com.dalbevex.tenyear.util.LocalUtil;
import com.dalbevex.tenyear.util.PrimeHelper;
import com.dalbevex.tenyear.util.SNSystemInfo;
import com.dalbevex.tenyear.util.StringUtil;
import com.dalbevex.tenyear.util.Util;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

public class SettingFragment extends Fragment {
    /**
     * View references are assigned in onCreateView and read by updateUI, updateStorageUsage and
     * updateLockPatternSwitch. Only the last two of these fields are null-checked before use.
     */
    private ImageView userpicImageView;
    private TextView rijiSyncTitle;
    private TextView rijiSyncSubtitle;
    private Switch lockPatternSwitch;
    private View changeLockPattern;

    /**
     * Runs after every return from the lock, sync, user-info and settings screens started here, so
     * the switch, avatar and subtitle reflect whatever those screens stored.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.updateLockPatternSwitch();
        this.updateUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        // Background and the night icon are chosen only here, at inflation time, which is why a
        // dark-mode change restarts the host rather than updating views in place.
        Settings.UpdateBackgroundColor(view);
        View toolbar = view.findViewById(R.id.toolbar);
        TextView titleTextView = toolbar.findViewById(R.id.toolbar_title);
        titleTextView.setText(R.string.title_activity_setting);
        View leftBtn = toolbar.findViewById(R.id.toolbar_left_icon);
        leftBtn.setVisibility(View.GONE);
        ImageView rightBtn = toolbar.findViewById(R.id.toolbar_right_icon);
        rightBtn.setVisibility(View.VISIBLE);
        // The SRC_ATOP tint recolours the icon's opaque pixels with the fixed colour while keeping
        // its shape.
        ImageViewCompat.setImageTintMode(rightBtn, PorterDuff.Mode.SRC_ATOP);
        ImageViewCompat.setImageTintList(rightBtn, ColorStateList.valueOf(Color.parseColor("#888888")));
        // The icon shows the current mode: night_on while dark mode is on, night_off otherwise.
        if (Settings.isDarkMode()) {
            rightBtn.setImageResource(R.drawable.night_on);
        } else {
            rightBtn.setImageResource(R.drawable.night_off);
        }
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapToggleDarkMode();
            }
        });
        View rijiSyncButton = view.findViewById(R.id.cell_riji_sync);
        rijiSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didTapRijiSync();
            }
        });
        userpicImageView = view.findViewById(R.id.img_userpic);
        rijiSyncTitle = view.findViewById(R.id.title_riji_sync);
        rijiSyncSubtitle = view.findViewById(R.id.subtitle_riji_sync);
        view.findViewById(R.id.cell_riji_sync).setVisibility(View.VISIBLE);
        view.findViewById(R.id.cell_prime_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrimeActivity.StartActivity(getActivity());
            }
        });
        view.findViewById(R.id.cell_diary_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DiarySettingActivity.class);
                // Started from the host, so its onActivityResult receives 990 and a restart (9).
                getActivity().startActivityForResult(intent, CommonNames.INTENT_REQUEST_SETTINGS);
            }
        });
        view.findViewById(R.id.cell_pdf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PdfOutputActivity.class);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.cell_mail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didTapMail();
            }
        });
        view.findViewById(R.id.cell_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didTapQQ();
            }
        });
        view.findViewById(R.id.cell_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didTapPrivacy();
            }
        });
        // If the package lookup fails, the version view keeps whatever text the layout gives it.
        // The RuntimeException catch also covers getActivity() returning null here.
        String version = "";
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version =  packageInfo.versionName;

            TextView versionText = view.findViewById(R.id.version);
            versionText.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // 如果不是国内客户，就去掉QQ群的入口
        if (! "cn".equals(LocalUtil.getLocaleName(getContext()))) {
            view.findViewById(R.id.cell_qq).setVisibility(View.GONE);
            view.findViewById(R.id.cell_privacy).setVisibility(View.GONE);
        }

        // Tapping a Switch flips its checked state before this listener runs, so didTapLockPattern
        // or onResume has to set it back to match the stored pattern.
        this.lockPatternSwitch = view.findViewById(R.id.setting_value_password);
        this.lockPatternSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapLockPattern();
            }
        });

        this.changeLockPattern = view.findViewById(R.id.cell_change_password);
        this.changeLockPattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LockActivity.startLockActivity(getActivity(), LockActivity.CHANGE_PATTERN);
            }
        });

        updateUI();

        return view;
    }

    /**
     * Chooses between two states by whether a riji_mail_key is stored. With none, it shows the
     * login prompt and the default avatar. With one, the title becomes the stored value and
     * updateStorageUsage fills the subtitle.
     */
    private void updateUI() {
        if (TextUtils.isEmpty(Settings.getStringValue("riji_mail_key"))) {
            this.rijiSyncTitle.setText(getString(R.string.title_activity_riji_sync));
            this.rijiSyncSubtitle.setText(getString(R.string.tap_to_login));
            Glide.with(this)
                    .load(R.drawable.icon_userpic_big)
                    .into(userpicImageView);
        } else {
            this.rijiSyncTitle.setText(Settings.getStringValue("riji_mail_key"));
            String userpicName = DiaryInfo.getInstance().getUserpic();
            // A userpic name whose local path resolves to empty loads nothing, so the image view
            // keeps whatever it showed before.
            if (! StringUtil.isEmpty(userpicName)) {
                String userpicPath = PhotoDataManager.localPathForName(userpicName);
                if (! StringUtil.isEmpty(userpicPath)) {
                    // The avatar is requested at 60dp square and circle-cropped; for example, on a
                    // 3x density screen the override is 180 by 180 pixels.
                    int size = Util.dp2px(getContext(), 60);
                    RequestOptions requestOptions = RequestOptions
                            .bitmapTransform(new RoundedCorners(Util.dp2px(getContext(), 30)))
                            .override(size, size)
                            .circleCrop();
                    Glide.with(this)
                            .load(new File(userpicPath))
                            .apply(requestOptions)
                            .into(userpicImageView);
                }
            } else {
                Glide.with(this)
                        .load(R.drawable.icon_userpic_big)
                        .into(userpicImageView);
            }

            this.updateStorageUsage();
        }
    }

    /**
     * In automatic mode the toggle is applied only after the user confirms in the dialog;
     * otherwise it is applied at once. In both cases the host is restarted if the fragment is
     * still attached.
     */
    private void didTapToggleDarkMode() {
        if (Settings.isAutoDarkmode()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.darkmode);
            builder.setMessage(R.string.msg_set_darkmode_manual);
            // The positive button is labelled cancel and only closes the dialog; the negative
            // "change" button does the switch.
            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.setNegativeButton(R.string.change, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Automatic mode is turned off before the toggle, so the stored mode becomes a
                    // manual choice.
                    Settings.setAutoDarkmode(false);
                    Settings.toggleDarkMode();

                    dialogInterface.dismiss();
                    if (getActivity() != null) {
                        Intent intent = new Intent(getContext(), MainTabActivity.class);
                        // CLEAR_TOP plus finish() on the current host means a fresh
                        // MainTabActivity is created, and its views are inflated again under the
                        // new mode.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }
                }
            });
            builder.show();
        } else {
            Settings.toggleDarkMode();
            if (getActivity() != null) {
                Intent intent = new Intent(getContext(), MainTabActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
                getActivity().finish();
            }
        }
    }

    /**
     * Public so other code can refresh the subtitle after dashboard or prime data changes. The
     * isAdded guard returns early when the fragment is detached, because getString would then
     * throw.
     */
    public void updateStorageUsage() {
        if (! this.isAdded()) {
            return;
        }
        if (! TextUtils.isEmpty(Settings.getStringValue("riji_mail_key"))) {
            this.rijiSyncTitle.setText(Settings.getStringValue("riji_mail_key"));
            StringBuilder builder = new StringBuilder();
            // The subtitle starts with the user tier: vip_user while the prime period is in date,
            // normal_user otherwise.
            if (PrimeHelper.getInstance().isPrimeInDate()) {
                builder.append("" + getString(R.string.vip_user));
            } else {
                builder.append("" + getString(R.string.normal_user));
            }
            JSONObject info = DiaryDashboard.getInstance().getData();
            if (info != null) {
                // s_used is formatted as kilobytes and the prime storage limit as megabytes.
                // optInt yields 0 when s_used is absent, so a dashboard without that key shows
                // zero used. The usage text is appended straight after the tier text, with no
                // separator added here.
                String usage_desc = String.format(Locale.getDefault(), getString(R.string.usage_desc),
                        FormatUtil.storageWithK(info.optInt("s_used")),
                        FormatUtil.storageWithM(PrimeHelper.getInstance().getStorageLimit()));
                builder.append(usage_desc);
            }

            this.rijiSyncSubtitle.setText(builder.toString());
        } else {
            this.rijiSyncSubtitle.setText(getString(R.string.tap_to_login));
        }
    }


    /**
     * An authorized user goes to the account screen. Otherwise a MainTabActivity host runs its own
     * author() flow, and any other host opens RijiSyncActivity.
     */
    private void didTapRijiSync() {
        if (RijiCloudConnect.getInstance().isAuthorized()) {
            UserInfoActivity.StartActivity(getActivity());
        } else {
            if (getActivity() instanceof MainTabActivity) {
                ((MainTabActivity)getActivity()).author();
            } else {
                RijiSyncActivity.StartActivity(getActivity());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A stored pattern means the switch is being turned off, so LockActivity opens in
     * CANCEL_PATTERN mode. With no pattern, setting one requires an authorized cloud account.
     */
    private void didTapLockPattern() {
        if (! StringUtil.isEmpty(Settings.getLockPattern())) {
            LockActivity.startLockActivity(getActivity(), LockActivity.CANCEL_PATTERN);
        } else {
            if (! RijiCloudConnect.getInstance().isAuthorized()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.set_account_for_lockpattern);
                builder.setPositiveButton(R.string.finish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.show();

                // No pattern was stored, so this puts the switch, which the tap had just checked,
                // back to unchecked.
                updateLockPatternSwitch();
            } else {
                LockActivity.startLockActivity(getActivity(), LockActivity.SET_PATTERN);
            }
        }
    }

    /**
     * Public and null-checked so it can run before onCreateView has assigned the views. The
     * change-pattern cell is shown only while a pattern is stored.
     */
    public void updateLockPatternSwitch() {
        if (! StringUtil.isEmpty(Settings.getLockPattern())) {
            if (lockPatternSwitch != null) {
                lockPatternSwitch.setChecked(true);
            }
            if (this.changeLockPattern != null) {
                this.changeLockPattern.setVisibility(View.VISIBLE);
            }
        } else {
            if (lockPatternSwitch != null) {
                lockPatternSwitch.setChecked(false);
            }
            if (this.changeLockPattern != null) {
                this.changeLockPattern.setVisibility(View.GONE);
            }
        }
    }

    private void didTapMail() {
        try {
            // ACTION_SENDTO with a mailto URI limits the chooser to mail apps. When none is
            // installed, startActivity throws ActivityNotFoundException, and the user gets a toast
            // instead.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:feedback@mail.example"));
            // The subject is the feedback title, a space and the app version. The body starts with
            // a separator line followed by the device and app details from SNSystemInfo.
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_title) + " " + SNSystemInfo.getInstance().getAppVersion());
            intent.putExtra(Intent.EXTRA_TEXT, "\n=========================\n" + SNSystemInfo.getInstance().toString());
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            BusinessUtil.showToast(R.string.message_no_mailapplication, getActivity());
        }
    }

    private void didTapQQ() {
        // Copies the fixed number to the clipboard with no label, then confirms with a dialog
        // whose title and message are literal strings rather than resources.
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(null, "123456789");
        clipboard.setPrimaryClip(clip);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("恭喜");
        builder.setMessage("QQ号已经复制到剪切板");
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    private void didTapPrivacy() {
        // The request code is passed so the privacy screen is started for a result under
        // INTENT_REQUEST_PRIVACY.
        AccordActivity.startActivity(getActivity(), CommonNames.INTENT_REQUEST_PRIVACY);
    }
}

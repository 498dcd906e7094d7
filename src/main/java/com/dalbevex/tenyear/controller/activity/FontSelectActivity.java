/*
 * Keeps a list of font maps (keys name, file, vip, status). The list starts with a synthetic
 * system-font row, and FontManager's list is appended when its asynchronous load returns.
 * FontAdapter draws that list and checks the row matching FontManager.GetDefaultFont. A tap goes
 * through didSelectFont, which blocks premium fonts for users without current premium. It then
 * uses a font already on disk or downloads it first. chooseFont stores the file as the default and
 * ends the screen. A LoadingDialog covers the list load and turns into an error message if the
 * list comes back null.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.common.LoadingDialog;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.util.BusinessUtil;
import com.dalbevex.tenyear.util.FontManager;
import com.dalbevex.tenyear.util.PrimeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The font picker of the diary settings: lists the fonts of FontManager.loadFontList, downloads a
 * chosen font and makes it the default (FontManager.SetDefaultFont). A change ends the screen with
 * RESULT_CHANGE_FONT. The first row goes back to the system font; premium fonts need premium.
 */
public class FontSelectActivity extends BaseActivity {

    public static final int RESULT_CHANGE_FONT = 20;

    public static void Start(Activity activity) {
        Intent intent = new Intent(activity, FontSelectActivity.class);
        activity.startActivityForResult(intent, CommonNames.INTENT_REQUEST_FONT);
    }

    private FontManager fontManager;
    /**
     * Index 0 is always the system row, and later entries follow in load order. The adapter reads
     * this list directly, so list positions equal row positions.
     */
    private final List<Map<String, String>> fonts = new ArrayList<>();
    private FontAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font_select);
        setToolbarTitle(getString(R.string.activity_diary_setting_font));

        // The system font row has an empty file name, which FontManager.DefaultFont resolves to
        // no font.
        Map<String, String> systemFont = new HashMap<>();
        systemFont.put("name", getString(R.string.font_system_default));
        systemFont.put("file", "");
        fonts.add(systemFont);

        adapter = new FontAdapter();
        ListView listView = findViewById(R.id.font_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> didSelectFont(fonts.get(position)));

        fontManager = new FontManager(this);
        final LoadingDialog loading = new LoadingDialog(this, getString(R.string.message_loading));
        loading.show();
        fontManager.loadFontList(fontList -> {
            // The load is asynchronous. If the screen is already closing, nothing is touched, the
            // dialog included.
            if (isFinishing()) {
                return;
            }
            if (fontList == null) {
                // The error stays up for two seconds, then the dialog closes; the list keeps only
                // the system row.
                loading.dismissError(getString(R.string.msg_font_list_error));
                return;
            }
            loading.dismiss();
            fonts.addAll(fontList);
            adapter.notifyDataSetChanged();
        });
    }

    private void didSelectFont(Map<String, String> font) {
        // Only vip "1" is gated. Fonts without the key count as free, and so does the system row.
        if ("1".equals(font.get("vip")) && !PrimeHelper.getInstance().isPrimeInDate()) {
            BusinessUtil.alert(getString(R.string.activity_diary_setting_font), getString(R.string.alert_vip_font), this);
            return;
        }
        // A font already on disk is applied at once, with no download.
        if (fontManager.isFontDownloaded(font)) {
            chooseFont(font.get("file"));
            return;
        }
        // The callback redraws first, so the row's status updates even while closing. It applies
        // the font only if the screen is still open.
        fontManager.downloadFont(font, downloaded -> {
            adapter.notifyDataSetChanged();
            if (!isFinishing()) {
                chooseFont(downloaded.get("file"));
            }
        });
        // Redraws right after starting the download, so any status FontManager put on the font map
        // shows.
        adapter.notifyDataSetChanged();
    }

    private void chooseFont(String file) {
        // The default is stored before finishing, so the caller sees the new font when
        // RESULT_CHANGE_FONT arrives.
        FontManager.SetDefaultFont(file);
        setResult(RESULT_CHANGE_FONT);
        finish();
    }

    private class FontAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return fonts.size();
        }

        @Override
        public Object getItem(int position) {
            return fonts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(FontSelectActivity.this).inflate(R.layout.cell_font_select, parent, false);
            Map<String, String> font = fonts.get(position);
            ((TextView) view.findViewById(R.id.font_name)).setText(font.get("name"));

            // A download in progress or finished shows its state; otherwise premium fonts say so.
            String status = font.get("status");
            // A download status wins over the premium label. A free font with no status gets empty
            // text, which also clears text left in a recycled row.
            if (TextUtils.isEmpty(status) && "1".equals(font.get("vip"))) {
                status = getString(R.string.font_vip);
            }
            ((TextView) view.findViewById(R.id.font_status)).setText(status);

            String current = FontManager.GetDefaultFont();
            String file = font.get("file");
            // With no default set (null or empty), only rows with an empty file are checked, which
            // is the system row. Otherwise the row whose file equals the default is checked.
            boolean chosen = TextUtils.isEmpty(current) ? TextUtils.isEmpty(file) : current.equals(file);
            view.findViewById(R.id.font_check).setVisibility(chosen ? View.VISIBLE : View.INVISIBLE);
            return view;
        }
    }
}

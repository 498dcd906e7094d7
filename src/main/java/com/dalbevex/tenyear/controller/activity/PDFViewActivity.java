/*
 * Reads the "path" extra, picks the PDF or the text branch by file name, and reveals only the
 * matching view. In the PDF branch, one PdfRenderer kept in a field backs PageAdapter, which
 * renders a page bitmap on every getView; onDestroy closes it. If the file cannot be opened or
 * read, an error alert is shown and both views stay hidden.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.util.BusinessUtil;
import com.dalbevex.tenyear.util.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 * Shows an exported file at the "path" extra: a PDF's pages one under another, each rendered to
 * the screen width when it scrolls into view, or a text file's text.
 */
public class PDFViewActivity extends BaseActivity {

    public static void StartActivity(Activity activity, String fullPath) {
        Intent intent = new Intent(activity, PDFViewActivity.class);
        intent.putExtra("path", fullPath);
        activity.startActivity(intent);
    }

    private PdfRenderer renderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);

        File file = new File(getIntent().getStringExtra("path"));
        setToolbarTitle(file.getName());

        // Decided by the name's ending alone; every other file is read as text.
        if (file.getName().endsWith("pdf")) {
            try {
                // PdfRenderer takes over the descriptor and closes it when the renderer is closed.
                renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            } catch (IOException e) {
                e.printStackTrace();
                BusinessUtil.alertSystemError(this);
                // Returning here leaves renderer null and the list hidden, which onDestroy's null
                // check allows for.
                return;
            }
            ListView pages = findViewById(R.id.pages);
            pages.setVisibility(View.VISIBLE);
            pages.setAdapter(new PageAdapter());
        } else {
            String text = FileUtil.getFileContent(file);
            // A null result is treated as a read failure.
            if (text == null) {
                BusinessUtil.alertSystemError(this);
                return;
            }
            findViewById(R.id.text_scroll).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.text)).setText(text);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (renderer != null) {
            renderer.close();
        }
    }

    private class PageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The adapter is only set after the renderer opened, so renderer is non-null here.
            return renderer.getPageCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are always ImageViews made below, so the cast holds.
            ImageView view = (ImageView) convertView;
            if (view == null) {
                view = new ImageView(PDFViewActivity.this);
                view.setAdjustViewBounds(true);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            int width = getResources().getDisplayMetrics().widthPixels;
            // PdfRenderer allows one open page at a time; it is closed before the next is drawn.
            PdfRenderer.Page page = renderer.openPage(position);
            // Scales to screen width and keeps the page's aspect ratio in integer math, never
            // below 1 px. For example, a 612 x 792 page on a 1080 px screen gives 1080 * 792 / 612
            // = 1397 px.
            Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / page.getWidth()), Bitmap.Config.ARGB_8888);
            // render draws only page content onto the bitmap, so it is filled white first to give
            // the page a paper background.
            bitmap.eraseColor(Color.WHITE);
            // A null clip and null transform scale the whole page to fill the bitmap.
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            view.setImageBitmap(bitmap);
            return view;
        }
    }
}

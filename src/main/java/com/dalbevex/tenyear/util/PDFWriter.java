/*
 * Exports the diaries selected by a DiarySearchContext to a timestamped file. A Builder supplies
 * the Context and search. output lays the diaries out on A4 PdfDocument pages, and outputText
 * writes them as plain text; both load the list through loadDiaries and name the file with
 * outputFile. During output, the fields document, page and y hold the open page and the vertical
 * position for the next content. newPage starts a page and resets y, nextPageIfFull finishes the
 * page when the next block would cross the bottom margin, and drawText and drawPhoto draw at y and
 * advance it. A writer should run one output at a time, because this state is per instance.
 */
package com.dalbevex.tenyear.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.model.DiarySearchContext;
import com.dalbevex.tenyear.model.asset.DiaryAssetPhoto;
import com.dalbevex.tenyear.model.manager.DiaryDataManager;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.model.objects.DateObject;
import com.dalbevex.tenyear.model.objects.DayObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes the diaries a search selects (the export screen's date range and order) into the export
 * folder, getExternalFilesDir(null) + PDF_PATH: as a PDF with each diary's date, text and photos
 * (output), or as a text file with each diary's date and text (outputText).
 */
public class PDFWriter {

    /** The export folder under the external files dir; BackupManager writes there too. */
    public static String PDF_PATH = "/wwwroot";

    // A4 in points.
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    /**
     * The margin is the same on all sides, so the text width is 595 - 96 = 499 points and the
     * usable height is 842 - 96 = 746 points.
     */
    private static final int MARGIN = 48;

    private Context context;
    private DiarySearchContext search;

    private PdfDocument document;
    private PdfDocument.Page page;
    /**
     * y is the top of the free space on the current page, in points from the page top. newPage
     * resets it to MARGIN, and every drawn line or photo moves it down.
     */
    private float y;

    /**
     * build copies whatever was set without checks. A missing context fails in outputFile, and a
     * missing search is passed unchanged to getDiarysForSearchContext.
     */
    public static class Builder {
        private Context context;
        private DiarySearchContext search;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder search(DiarySearchContext search) {
            this.search = search;
            return this;
        }

        public PDFWriter build() {
            PDFWriter writer = new PDFWriter();
            writer.context = context;
            writer.search = search;
            return writer;
        }
    }

    /**
     * One or more A4 pages: each diary starts with its date line, then its text, then its photos
     * scaled to the text width. With no diaries the PDF has one empty page.
     */
    public void output() throws IOException {
        List<DayObject> days = loadDiaries();
        TextPaint datePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        datePaint.setColor(Color.BLACK);
        datePaint.setTextSize(16);
        datePaint.setFakeBoldText(true);
        TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(12);
        int width = PAGE_WIDTH - 2 * MARGIN;

        document = new PdfDocument();
        try {
            // A page must be open before drawing, because drawText and drawPhoto write to page's
            // canvas.
            newPage();
            for (int i = 0; i < days.size(); i++) {
                DayObject day = days.get(i);
                if (i > 0) {
                    // The 24-point gap separates diaries and is left out before the first, so the
                    // first date sits at the top margin.
                    y += 24;
                }
                drawText(dateLine(day.date), datePaint, width);
                y += 6;
                if (day.content != null && day.content.length() > 0) {
                    drawText(day.content, textPaint, width);
                }
                List<DiaryAssetPhoto> photos = day.getPhotoAssets();
                if (photos != null) {
                    for (DiaryAssetPhoto photo : photos) {
                        drawPhoto(PhotoDataManager.localPathForName(photo.getAssetPath()), width);
                    }
                }
            }
            // The page still open after the loop is finished here, because PdfDocument will not
            // write while a page is open.
            document.finishPage(page);
            try (OutputStream out = new FileOutputStream(outputFile("pdf"))) {
                document.writeTo(out);
            }
        } finally {
            // close runs even when writing fails, releasing the document's resources.
            document.close();
        }
    }

    /**
     * A UTF-8 text file: for each diary its date line, its text and an empty line.
     */
    public void outputText() throws IOException {
        // The whole export is built in memory and written in one go, so a failure while writing
        // can leave a partial file. Nothing is written if loading the diaries fails.
        StringBuilder text = new StringBuilder();
        for (DayObject day : loadDiaries()) {
            text.append(dateLine(day.date)).append("\n");
            if (day.content != null && day.content.length() > 0) {
                text.append(day.content).append("\n");
            }
            text.append("\n");
        }
        try (OutputStream out = new FileOutputStream(outputFile("txt"))) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private List<DayObject> loadDiaries() {
        // Each call opens a new DiaryDataManager on the application's database. The list's order
        // and range come entirely from the search.
        DiaryDataManager manager = new DiaryDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
        return manager.getDiarysForSearchContext(search);
    }

    private static String dateLine(DateObject date) {
        return DateUtil.formatForYearMonthDay(date.year, date.month, date.day) + " "
                + DateUtil.weekNameForYearMonthDay(date.year, date.month, date.day);
    }

    /**
     * Diary-yyyy-MM-dd-HH_mm_ss.suffix in the export folder, which is made when missing.
     */
    private File outputFile(String suffix) throws IOException {
        // getExternalFilesDir gives null when shared storage is not available, and that case is
        // turned into an IOException for the caller.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            throw new IOException("no external files dir");
        }
        File folder = new File(dir.getAbsolutePath() + PDF_PATH);
        // An existing folder is reused. mkdirs is tried only when the folder is missing, and an
        // IOException is thrown if it fails.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        // The name has one-second resolution, so two exports of the same kind within one second
        // get the same name, and the later one overwrites the earlier.
        String stamp = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss", Locale.getDefault()).format(new Date());
        return new File(folder, "Diary-" + stamp + "." + suffix);
    }

    private void newPage() {
        // Page numbers start at 1 and follow the count of pages already added to the document.
        PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT,
                document.getPages().size() + 1).create();
        page = document.startPage(info);
        y = MARGIN;
    }

    private void nextPageIfFull(float height) {
        // A block that fits below y stays on this page. For example, y 790 with a 16-point line
        // gives 806 > 794, so a new page starts. The y > MARGIN test keeps a block taller than the
        // usable height on a fresh page, rather than opening page after page.
        if (y + height > PAGE_HEIGHT - MARGIN && y > MARGIN) {
            document.finishPage(page);
            newPage();
        }
    }

    /**
     * Wraps the text to the width and draws it line by line, going on to new pages as needed.
     */
    private void drawText(String text, TextPaint paint, int width) {
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .build();
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // ascent is negative, so this difference is the full height of one line for this paint's
        // size.
        float lineHeight = metrics.descent - metrics.ascent;
        for (int line = 0; line < layout.getLineCount(); line++) {
            // The page check runs per line, so long text breaks across pages between lines.
            nextPageIfFull(lineHeight);
            int start = layout.getLineStart(line);
            int end = layout.getLineEnd(line);
            // Line ends from StaticLayout include spaces and line breaks; trimming them means
            // blank lines draw nothing but still take a line's height.
            while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
                end--;
            }
            if (end > start) {
                // drawText takes a baseline, so y - ascent places the top of the glyphs at y.
                page.getCanvas().drawText(text, start, end, MARGIN, y - metrics.ascent, paint);
            }
            y += lineHeight;
        }
    }

    /**
     * Draws the photo scaled to fit the width and a page; a file that cannot be decoded is left
     * out.
     */
    private void drawPhoto(String path, int width) {
        if (path == null) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the picture's size, without allocating pixels, and files that
        // are not images leave outWidth at 0 or below.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // The sample size doubles while the reduced width would still be at least twice the
        // target. For example, a 4000-pixel width and a 499-point target stop at 4, because 4000 /
        // 8 = 500 is below 998, so the decoded width is 1000.
        while (options.outWidth / (options.inSampleSize * 2) >= width * 2) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return;
        }
        // Taking the smaller ratio fits the picture inside both the text width and one page's
        // usable height, and pictures smaller than that are scaled up. For example, 1000 x 750
        // gives min(0.499, 0.995), so 499 x 374.
        float scale = Math.min((float) width / bitmap.getWidth(),
                (float) (PAGE_HEIGHT - 2 * MARGIN) / bitmap.getHeight());
        int w = Math.round(bitmap.getWidth() * scale);
        int h = Math.round(bitmap.getHeight() * scale);
        // An 8-point gap is added above every photo. The page check then uses the scaled height,
        // so a photo is never split across pages.
        y += 8;
        nextPageIfFull(h);
        Canvas canvas = page.getCanvas();
        canvas.drawBitmap(bitmap, null, new Rect(MARGIN, (int) y, MARGIN + w, (int) y + h), null);
        y += h;
        // The bitmap's pixels are released after drawing, before the next photo is decoded.
        bitmap.recycle();
    }
}

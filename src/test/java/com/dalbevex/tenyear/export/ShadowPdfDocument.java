/*
 * Replaces PdfDocument's native engine in Robolectric tests by recording what the app's export
 * code draws, page by page. startPage creates a record for the page and hands back a Page whose
 * canvas adds to it. finishPage and close do nothing. writeTo turns the records into a small text
 * PDF, and the static readLines parses those bytes back, so a test can compare the exported lines
 * with what it expects. Pages are never cleared, so a second writeTo repeats every page written so
 * far.
 */
package com.dalbevex.tenyear.export;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the device's native PDF engine, which Robolectric lacks: each page's canvas
 * records the text and images drawn on it, and writeTo writes them as a minimal PDF, one text
 * line per "(...) Tj" operator in each page's content stream and "[image]" per picture.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * One list of drawn strings per started page, in the order startPage was called; it lives as
     * long as the shadowed PdfDocument.
     */
    private final List<List<String>> pages = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // The list is registered before anything is drawn, so a page that draws nothing still
        // becomes an empty page object in writeTo.
        List<String> lines = new ArrayList<>();
        pages.add(lines);
        Canvas canvas = new Canvas() {
            @Override
            public void drawText(String text, int start, int end, float x, float y, Paint paint) {
                // Only the start..end slice is kept, e.g. drawText("Hello", 1, 4, ...) records
                // "ell"; position and paint are dropped.
                lines.add(text.substring(start, end));
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                lines.add(text);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                // The rectangles are ignored, and other drawBitmap overloads fall through to
                // Canvas and add nothing to the list.
                lines.add("[image]");
            }
        };
        // Page's constructor is not public, so it is called by reflection with the recording
        // canvas and the page info the caller passed in.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        for (int i = 0; i < pages.size(); i++) {
            StringBuilder stream = new StringBuilder();
            for (String line : pages.get(i)) {
                // Backslashes are escaped first so those added before parentheses are not doubled
                // again, e.g. a(b) is written as (a\(b\)) Tj.
                stream.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj\n");
            }
            // Object numbers are the 1-based page index, and /Length is the content stream's
            // length in chars.
            pdf.append(i + 1).append(" 0 obj\n<< /Type /Page /Length ").append(stream.length())
                    .append(" >>\nstream\n").append(stream).append("endstream\nendobj\n");
        }
        pdf.append("%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected void close() {
    }

    /** The text lines of a PDF written by writeTo, in order, all pages together. */
    static List<String> readLines(byte[] pdf) {
        List<String> lines = new ArrayList<>();
        // Each operator sits on its own line and . does not match a newline, so the greedy group
        // spans from the first "(" to the last ") Tj" of one line.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\((.*)\\) Tj").matcher(new String(pdf, StandardCharsets.UTF_8));
        while (m.find()) {
            // Undoes the parenthesis escapes before the backslash escape, the reverse of the order
            // writeTo applied them.
            lines.add(m.group(1).replace("\\)", ")").replace("\\(", "(").replace("\\\\", "\\"));
        }
        return lines;
    }
}

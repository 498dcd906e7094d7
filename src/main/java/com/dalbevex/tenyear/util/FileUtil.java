/*
 * Static helpers that write and read whole files as UTF-8 text and delete file trees depth-first.
 * I/O failures are printed rather than thrown, so callers only learn of a failed read through the
 * null result.
 */
package com.dalbevex.tenyear.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes whole UTF-8 text files, and deletes folders.
 */
public class FileUtil {

    /**
     * Writes the text to the file, replacing what it held. A failure is logged and otherwise
     * ignored.
     */
    public static void writeToFile(String text, File file) {
        // FileOutputStream truncates an existing file, and try-with-resources closes it even when
        // the write throws.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The file's text, or null when it cannot be read.
     */
    public static String getFileContent(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two 8192-byte reads still decodes correctly.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void DelDir(File dir) {
        // For a plain file listFiles gives null, so the recursion ends there and the file goes
        // straight to delete.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                DelDir(file);
            }
        }
        // Children are deleted first because a folder must be empty before delete can remove it.
        // The boolean result is not checked, so a failed delete passes silently.
        dir.delete();
    }
}

/*
 * Measures a file, or a folder summed recursively over its contents, and formats the byte count in
 * B, KB, MB or GB with at most two decimals.
 */
package com.dalbevex.tenyear.util;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Sizes of files and folders as short text.
 */
public class FileSizeUtil {

    /**
     * The size of a file, or of everything in a folder, as text such as "512B", "1.5KB" or
     * "20.25MB" (1024-based). A missing path gives "0B".
     */
    public static String getAutoFileOrFilesSize(String path) {
        return formatSize(sizeOf(new File(path)));
    }

    private static long sizeOf(File file) {
        // A missing path is not a directory, and File.length gives 0 for it, so the result is 0B.
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        // listFiles gives null when the folder cannot be read, and that folder then counts as 0
        // bytes.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += sizeOf(f);
            }
        }
        return size;
    }

    private static String formatSize(long size) {
        // The pattern "#.##" rounds to two decimals and drops trailing zeros. For example, 1536
        // bytes is 1536 / 1024 = 1.5, giving "1.5KB", and 2048 bytes gives "2KB".
        DecimalFormat df = new DecimalFormat("#.##");
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024L * 1024) {
            return df.format(size / 1024.0) + "KB";
        }
        if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }
}

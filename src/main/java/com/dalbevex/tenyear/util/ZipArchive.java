/*
 * Both methods stream data through copy with an 8 KB buffer. Every stream is closed by
 * try-with-resources, including when an IOException ends the work early. zip flattens the listed
 * files into one archive. unzip recreates the archive's entries under a folder, checking each
 * entry's path first.
 */
package com.dalbevex.tenyear.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into a zip and unpacks one into a folder.
 */
public class ZipArchive {

    /**
     * Writes a zip holding each listed file under its bare name, so unzip puts them all directly
     * in the target folder. Null entries and files that do not exist are left out.
     */
    public static void zip(String[] files, String zipPath) throws IOException {
        // An existing file at zipPath is overwritten. Two files with the same name from different
        // folders produce the same entry name, and putNextEntry then throws a ZipException.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (String path : files) {
                if (path == null) {
                    continue;
                }
                File file = new File(path);
                if (!file.isFile()) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
                out.closeEntry();
            }
        }
    }

    /**
     * Extracts every entry into dir, creating folders as needed. An entry whose path would land
     * outside dir is refused with an IOException.
     */
    public static void unzip(String zipPath, String dir) throws IOException {
        File target = new File(dir);
        // The separator is appended so that a sibling folder sharing the prefix, such as
        // "/data/out2" for "/data/out", fails the check.
        String base = target.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                // Canonical paths resolve ".." and links, so an entry named "../x" is caught.
                // Entries written before a refused one stay on disk.
                if (!file.getCanonicalPath().startsWith(base)) {
                    throw new IOException("bad zip entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent folders are created here as well, since an archive need not list its
                    // folder entries before its files.
                    File parent = file.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    try (OutputStream out = new FileOutputStream(file)) {
                        // read on a ZipInputStream returns -1 at the end of the current entry, so
                        // copy writes only this entry.
                        copy(in, out);
                    }
                }
                in.closeEntry();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}

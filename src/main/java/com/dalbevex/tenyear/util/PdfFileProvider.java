package com.dalbevex.tenyear.util;

import androidx.core.content.FileProvider;

/**
 * The app's file provider (authority &lt;package&gt;.mis.fileprovider, paths in
 * res/xml/file_paths.xml): hands exported files and photos to other apps as content URIs.
 * getUriForFile is FileProvider's own.
 */
public class PdfFileProvider extends FileProvider {
}

package com.pelmera.utils;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URLConnection;
import java.util.Locale;

public class MimeUtils {

    /**
     * From the file name's extension, e.g. "video/mp4" for "a.mp4". Null when the extension is
     * missing or unknown.
     */
    public static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return null;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.US);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mime == null) {
            mime = URLConnection.guessContentTypeFromName("file." + extension);
        }
        return mime;
    }
}

package com.deepe.core.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class MimeTypeUtil {

    /**
     * @return the MIME type of the file's extension, null when it has none or it is unknown
     */
    public static String getMimeType(String path) {
        // Only the last path segment is searched, so a dot in a folder name, as in /a.b/c, gives
        // no extension.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        // The root locale makes "JPG" map like "jpg" whatever the device language.
        String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * @param contentType a MIME type, parameters such as "; charset=utf-8" allowed
     * @return its extension without the dot, null when unknown
     */
    public static String getExtension(String contentType) {
        int semicolon = contentType.indexOf(';');
        // "text/html; charset=utf-8" becomes "text/html" and then "html".
        String type = semicolon < 0 ? contentType : contentType.substring(0, semicolon);
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(type.trim().toLowerCase(Locale.ROOT));
    }

}

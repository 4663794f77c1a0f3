/*
 * Small file helpers: the byte size of a file or a whole folder tree, opening a path for reading,
 * and closing a stream without letting its IOException escape.
 */
package com.deepe.core.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    /**
     * A file's length, or the total over everything a folder holds; 0 when missing.
     */
    public static long getSize(File file) {
        // listFiles gives null for a plain file or a missing path, so both fall back to length(),
        // which is 0 for a missing file.
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        // A folder adds nothing of its own: only its children's sizes, summed recursively, so an
        // empty folder counts 0.
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }

    public static InputStream openInputStream(String path) throws IOException {
        return new FileInputStream(path);
    }

    public static void closeQuietly(Closeable closeable) {
        // A null is skipped, so callers can pass a stream that was never opened.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

}

package com.uzmap.pkg.uzcore;

import java.io.File;

public class UZCoreUtil {

    /**
     * Removes a file, or a folder with all it holds.
     */
    public static void delete(File file) {
        // Children go first, because File.delete removes only empty folders.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Removes the files under the folder last modified before time; the folders stay.
     *
     * @param time milliseconds since the epoch
     */
    public static void delete(File dir, long time) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                delete(child, time);
            } else if (child.lastModified() < time) {
                child.delete();
            }
        }
    }

}

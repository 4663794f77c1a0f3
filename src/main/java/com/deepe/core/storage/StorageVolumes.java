package com.deepe.core.storage;

import android.os.Environment;

import java.util.AbstractList;
import java.util.List;

public class StorageVolumes {

    /**
     * The mount points of the shared external volume, read from Environment on each use, since the
     * system may move it.
     */
    public static final List<String> EXTERNAL = new AbstractList<String>() {
        // The index is ignored; with a size of 1, iteration reaches only index 0, and add and set
        // throw.
        @Override
        public String get(int index) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        @Override
        public int size() {
            return 1;
        }
    };

}

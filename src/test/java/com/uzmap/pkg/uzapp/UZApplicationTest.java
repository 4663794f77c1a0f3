/*
 * Checks that Robolectric starts the app as UZApplication under the expected package, and that
 * with external storage not mounted the cache and box paths lie under the internal files dir.
 */
package com.uzmap.pkg.uzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.uzmap.pkg.uzcore.AppEnvironment;
import com.uzmap.pkg.uzcore.storage.AppFileSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UZApplicationTest {

    @Test
    public void startInitialisesStorage() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof UZApplication);
        assertEquals("com.uzmap.pkg.storage", app.getPackageName());

        // Storage is "removed" under Robolectric until a test mounts it: the internal files dir.
        String root = AppEnvironment.getInstance().getRootPath();
        // getRootPath has no trailing separator, so the expected paths add their own slash before
        // each folder.
        assertEquals(app.getFilesDir().getAbsolutePath(), root);
        assertEquals(root + "/u1/cache/", AppFileSystem.getInstance().getCachePath("u1"));
        assertEquals(root + "/box/", AppFileSystem.getInstance().getBoxPath());
    }

}

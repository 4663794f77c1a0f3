package com.uzmap.pkg.uzkit.request;

import java.util.ArrayList;
import java.util.List;

/**
 * A GET whose body is saved to a file.
 */
public class HttpDownload {

    /**
     * These fields are package-private, and APICloudHttpClient reads them directly.
     */
    final String url;
    final List<RequestCallback> callbacks = new ArrayList<>();
    boolean allowResume;
    String savePath;
    String defaultSavePath;

    public HttpDownload(String url) {
        this.url = url;
    }

    /**
     * @param allowResume true to continue a partial file at the save path instead of replacing it
     */
    public void setAllowResume(boolean allowResume) {
        this.allowResume = allowResume;
    }

    /**
     * This and the default save path must both be set before download, since both are opened as
     * files.
     */
    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    /**
     * @param defaultSavePath the save folder, created before the file is written
     */
    public void setDefaultSavePath(String defaultSavePath) {
        this.defaultSavePath = defaultSavePath;
    }

    public void addCallback(RequestCallback callback) {
        callbacks.add(callback);
    }

}

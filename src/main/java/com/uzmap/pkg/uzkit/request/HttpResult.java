package com.uzmap.pkg.uzkit.request;

public class HttpResult {

    private final boolean success;
    private final String des;

    /**
     * The response's Content-Type; null on a failure.
     */
    public String contentType;

    /**
     * Only the client in this package creates results.
     */
    HttpResult(boolean success, String des, String contentType) {
        this.success = success;
        this.des = des;
        this.contentType = contentType;
    }

    public boolean success() {
        return success;
    }

    /**
     * @return "success", or the reason of the failure
     */
    public String getDes() {
        return des;
    }

}

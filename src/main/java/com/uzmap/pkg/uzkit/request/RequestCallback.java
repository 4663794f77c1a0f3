/*
 * Told once with the result when a download ends, whether it succeeded or failed.
 */
package com.uzmap.pkg.uzkit.request;

public interface RequestCallback {

    void onFinish(HttpResult result);

}

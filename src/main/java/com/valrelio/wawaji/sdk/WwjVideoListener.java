/*
 * Callbacks for showing or hiding video loading and reporting connection results.
 */
package com.valrelio.wawaji.sdk;

public interface WwjVideoListener {
    void onShowLoading();

    void onHideLoading();

    void onVideoSuccess();

    void onVideoFailed();
}

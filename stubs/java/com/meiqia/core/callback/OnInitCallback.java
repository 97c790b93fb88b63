/*
 * A stand-in for the Meiqia chat SDK's com.meiqia.core.callback.OnInitCallback (the SDK is not
 * served here).
 */
package com.meiqia.core.callback;

public interface OnInitCallback {
    void onSuccess(String clientId);

    void onFailure(int code, String message);
}

package io.dcloud;

/**
 * Result of a NetWork call, always delivered on the main looper.
 */
public interface OnRequestResultListener {
    void onSuccess(ResponseData data);

    void onSuccessList(ResponseListData data);

    void onError(String data);
}

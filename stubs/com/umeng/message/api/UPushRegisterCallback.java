// Stand-in for the Umeng push SDK's register callback: the device token, or the failure code and
// description.
package com.umeng.message.api;

public interface UPushRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String code, String description);
}

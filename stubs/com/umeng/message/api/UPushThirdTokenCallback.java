// Stand-in for the Umeng push SDK's vendor-token callback: a vendor channel's type and token.
package com.umeng.message.api;

public interface UPushThirdTokenCallback {
    void onToken(String type, String token);
}

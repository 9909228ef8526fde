// Stand-in for the Umeng push SDK's alias callback: whether the alias was bound, and a message.
package com.umeng.message.api;

public interface UPushAliasCallback {
    void onMessage(boolean isSuccess, String message);
}

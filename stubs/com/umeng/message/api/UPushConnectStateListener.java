// Stand-in for the Umeng push SDK's connection-state listener.
package com.umeng.message.api;

public interface UPushConnectStateListener {
    void onConnectStateChanged(boolean isConnected);
}

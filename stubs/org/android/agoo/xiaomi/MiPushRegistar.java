// Stand-in for the Xiaomi push channel's registrar: on Xiaomi devices it reports the channel token
// through the push agent's vendor-token callback.
package org.android.agoo.xiaomi;

import android.content.Context;

import com.umeng.message.PushAgent;

public class MiPushRegistar {
    public static void register(Context context, String appId, String appKey) {
        PushAgent.getInstance(context).registerVendorChannel("xiaomi", appId + "/" + appKey, "Xiaomi", "Redmi");
    }
}

// Stand-in for the OPPO push channel's registrar: on OPPO devices it reports the channel token
// through the push agent's vendor-token callback.
package org.android.agoo.oppo;

import android.content.Context;

import com.umeng.message.PushAgent;

public class OppoRegister {
    public static void register(Context context, String appKey, String appSecret) {
        PushAgent.getInstance(context).registerVendorChannel("oppo", appKey + "/" + appSecret, "OPPO", "OnePlus", "realme");
    }
}

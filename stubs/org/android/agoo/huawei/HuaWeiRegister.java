// Stand-in for the Huawei push channel's registrar: on Huawei devices it reports the channel token
// through the push agent's vendor-token callback.
package org.android.agoo.huawei;

import android.content.Context;

import com.umeng.message.PushAgent;

public class HuaWeiRegister {
    public static void register(Context context) {
        PushAgent.getInstance(context).registerVendorChannel("huawei", context.getPackageName(), "HUAWEI", "HONOR");
    }
}

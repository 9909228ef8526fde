// Stand-in for the vivo push channel's registrar: on vivo devices it reports the channel token
// through the push agent's vendor-token callback.
package org.android.agoo.vivo;

import android.content.Context;

import com.umeng.message.PushAgent;

public class VivoRegister {
    public static void register(Context context) {
        PushAgent.getInstance(context).registerVendorChannel("vivo", context.getPackageName(), "vivo", "iQOO");
    }
}

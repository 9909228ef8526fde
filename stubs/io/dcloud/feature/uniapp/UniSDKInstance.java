// Stand-in for the uni-app runtime's SDK instance: the page instance a module belongs to; the host
// creates it with the activity that shows the page.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}

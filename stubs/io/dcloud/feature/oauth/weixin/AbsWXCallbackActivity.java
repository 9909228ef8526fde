// Stand-in for the uni-app runtime's WeChat sign-in callback base: takes the intent WeChat opens
// it with and closes.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public abstract class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("AbsWXCallbackActivity", "callback: " + getIntent());
        finish();
    }
}

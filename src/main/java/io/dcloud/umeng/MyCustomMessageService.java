package io.dcloud.umeng;

import android.content.Context;
import android.util.Log;

import com.umeng.message.UmengMessageService;
import com.umeng.message.entity.UMessage;

/**
 * The push-intent service that custom (pass-through) messages are started on (see
 * PushHelper.setting). The message is only logged.
 */
public class MyCustomMessageService extends UmengMessageService {
    @Override
    public void onMessage(Context context, UMessage uMessage) {
        Log.i(PushHelper.TAG, "custom service receiver:\n" + uMessage.getRaw().toString());
    }
}

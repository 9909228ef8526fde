// Stand-in for the Umeng push SDK's UmengMessageService: the push-intent service a custom
// (pass-through) message is started on; it hands the message in the "body" extra to onMessage.
package com.umeng.message;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UmengMessageService extends Service {
    public static final String EXTRA_BODY = "body";

    public abstract void onMessage(Context context, UMessage msg);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String body = intent == null ? null : intent.getStringExtra(EXTRA_BODY);
        if (body != null) {
            try {
                onMessage(this, new UMessage(new JSONObject(body)));
            } catch (JSONException e) {
                Log.e("UmengMessageService", "bad message: " + e.getMessage());
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

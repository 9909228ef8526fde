// Stand-in for the Umeng push SDK's UMessage: a push message read from its JSON: title, text, what
// a click opens (after_open: go_app, go_url or go_activity, with url or activity) and its id.
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {
    public final String msg_id;
    public final String title;
    public final String text;
    public final String after_open;
    public final String url;
    public final String activity;
    private final JSONObject raw;

    public UMessage(JSONObject raw) {
        this.raw = raw;
        msg_id = raw.optString("msg_id");
        title = raw.optString("title");
        text = raw.optString("text");
        after_open = raw.optString("after_open", "go_app");
        url = raw.optString("url");
        activity = raw.optString("activity");
    }

    public JSONObject getRaw() {
        return raw;
    }
}

/*
 * Subclass of AbsWXCallbackActivity that adds nothing, so all its behaviour comes from the parent.
 */
package com.dalrolor.mhls.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}

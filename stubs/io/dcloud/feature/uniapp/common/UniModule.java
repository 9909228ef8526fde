// Stand-in for the uni-app runtime's UniModule: the base of native modules; the host sets the
// instance the module serves before JS calls reach it.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}

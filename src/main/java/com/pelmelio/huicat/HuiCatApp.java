/*
 * Application subclass that, on process start, stores itself in a static field for global access
 * and registers a network state receiver.
 */
package com.pelmelio.huicat;

import com.pelmelio.huicat.common.net.NetworkStateChangeReciver;
import com.baidu.frontia.FrontiaApplication;

public class HuiCatApp extends FrontiaApplication {
    private static HuiCatApp app = null;
    @Override
    public void onCreate() {
        super.onCreate();
        this.app = this;
        NetworkStateChangeReciver.registerNetworkStateReceiver(this);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static HuiCatApp getApp() {
        return app;
    }

}

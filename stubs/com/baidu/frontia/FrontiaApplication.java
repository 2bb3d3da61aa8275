/*
 * Stand-in for com.baidu.frontia.FrontiaApplication, the application base class of Baidu's
 * Frontia / push SDK, which is not served. A plain stand-in: only an android.app.Application
 * that HuiCatApp can extend; it does nothing of its own.
 */
package com.baidu.frontia;

import android.app.Application;

/**
 * Application base class (stand-in).
 */
public class FrontiaApplication extends Application {

}

package com.galrelin.common.util;

import android.app.Application;

/** Base of the apps' Application classes. */
public class BaseApplication extends Application {
}

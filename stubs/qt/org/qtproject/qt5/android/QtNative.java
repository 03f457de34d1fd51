// Stand-in for Qt for Android's QtNative (Qt's own Java side, which no registry serves): it only
// holds the activity that QtActivity registers, so that the app's helpers can fetch it.
package org.qtproject.qt5.android;

import android.app.Activity;

public class QtNative
{
    private static Activity activity = null;

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    public static Activity activity()
    {
        return activity;
    }

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    public static void setActivity(Activity qtActivity)
    {
        activity = qtActivity;
    }
}

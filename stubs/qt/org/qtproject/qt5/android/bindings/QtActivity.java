// Stand-in for Qt for Android's QtActivity (Qt's own Java side, which no registry serves): a plain
// activity that, once created, is the one QtNative.activity() returns. It loads no Qt libraries.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.qt5.android.QtNative;

public class QtActivity extends Activity
{
    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        QtNative.setActivity(this);
    }
}

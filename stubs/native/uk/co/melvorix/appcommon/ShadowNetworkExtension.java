// Stand-in for the Qt C++ side, which implements NetworkExtension's two native callbacks through
// JNI: a Robolectric shadow that records each call so that a caller can read what Qt received.
// Robolectric does not reset a shadow registered through robolectric.properties: call reset().
package uk.co.melvorix.appcommon;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(NetworkExtension.class)
public class ShadowNetworkExtension extends ShadowActivity
{
    public static int configuredCalls = 0;
    public static final List<Integer> errors = new ArrayList<>();

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    @Implementation
    protected static void wifiHotspotConfigured()
    {
        configuredCalls++;
    }

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    @Implementation
    protected static void configureWifiHotspotError(int error)
    {
        errors.add(error);
    }

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    public static void reset()
    {
        configuredCalls = 0;
        errors.clear();
    }
}

/*
 * Runs the helpers once, in the order the Qt side would call them after launch, and prints each
 * answer so the output shows what Qt receives, including a hotspot join. The recorded callback
 * counts are reset first because the shadow's static fields outlive a single test in the same JVM.
 * The activity must then be built before any helper is called, since the helpers reach it only
 * through QtNative.
 */
package uk.co.melvorix.appcommon;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start: Android launches the activity, then this does the Qt C++ side's part, calling the
 * helpers as it would through JNI and printing what comes back. Run it with
 * mvn -B test -Dtest=QtSideExample
 */
@RunWith(RobolectricTestRunner.class)
public class QtSideExample
{
    @Test
    public void run()
    {
        // Clears any counts that an earlier test in the same run left behind.
        ShadowNetworkExtension.reset();
        NetworkExtension activity = Robolectric.buildActivity(NetworkExtension.class).setup().get();

        System.out.println("isWifiEnabled: " + NetworkExtension.isWifiEnabled());
        System.out.println("isLocationEnabled: " + NetworkExtension.isLocationEnabled());
        System.out.println("hasMobileData: " + NetworkExtension.hasMobileData());
        System.out.println("appVersionCode: " + NetworkExtension.appVersionCode());
        System.out.println("appVersionName: " + NetworkExtension.appVersionName());
        NetworkExtension.showNotification("Hello from Qt");
        System.out.println("toast shown: " + ShadowToast.getTextOfLatestToast());
        NetworkExtension.lockOrientation(1);
        System.out.println("requested orientation: " + activity.getRequestedOrientation());
        // A null attachment path sends the mail without an attachment.
        NetworkExtension.sendEmail("Body", "Subject", "someone@example.org", null);
        System.out.println("e-mail intent: " + shadowOf(activity).getNextStartedActivity());

        // The device joins the hotspot that Qt asks for.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Hotspot");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        // The application context's WifiManager is the one given the connection info, the same one
        // the hotspot tests use.
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        System.out.println("configureWifiHotspot: " + NetworkExtension.configureWifiHotspot("Hotspot", "password1"));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Plays the system's part by telling each callback that configureWifiHotspot registered
        // that a network is available. Because the connection info above names the requested SSID,
        // the helper then reports to Qt.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
        {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        System.out.println("currentSSID: " + NetworkExtension.currentSSID());
        System.out.println("Qt received wifiHotspotConfigured " + ShadowNetworkExtension.configuredCalls
                + " time(s), errors " + ShadowNetworkExtension.errors);
        System.out.println("dropWifiConnection: " + NetworkExtension.dropWifiConnection());
    }
}

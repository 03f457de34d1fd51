/*
 * Exercises both ways of joining a hotspot: the network-request path of configureWifiHotspot and
 * the configured-networks path of configureWifiHotspotPreAPI29. It checks what reaches Qt through
 * the shadow's counters. Each test starts with the device already connected to "Hotspot" and plays
 * the system by invoking the single registered network callback directly. A report to Qt needs
 * both an available network and a connection whose SSID matches the request. Teardown drops the
 * connection and stops listening, so no binding, callback or receiver carries into the next test.
 */
package uk.co.melvorix.appcommon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Joining a Wi-Fi hotspot, both ways, with the results that reach the Qt side through the native
 * callbacks (recorded by ShadowNetworkExtension).
 */
@RunWith(RobolectricTestRunner.class)
public class WifiHotspotTest
{
    private NetworkExtension activity;
    private ConnectivityManager cm;
    private WifiManager wifi;
    /**
     * The connection info the device reports; tests change it through its shadow.
     */
    private WifiInfo info;

    @Before
    public void connectToHotspot()
    {
        // The shadow's counts are static and Robolectric does not reset them, so each test clears
        // them first.
        ShadowNetworkExtension.reset();
        activity = Robolectric.buildActivity(NetworkExtension.class).setup().get();
        cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Hotspot");
        // The device reports an established connection to "Hotspot". Tests that request another
        // SSID rely on this mismatch.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @After
    public void release()
    {
        // Both calls run even when a test registered nothing, so they must tolerate having nothing
        // to release.
        NetworkExtension.dropWifiConnection();
        NetworkExtension.cleanupConfigureWifiHotspot();
    }

    /**
     * Fails unless exactly one callback is registered, so a repeated configure call must replace
     * its earlier request rather than add another.
     */
    private ConnectivityManager.NetworkCallback onlyCallback()
    {
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        return shadowOf(cm).getNetworkCallbacks().iterator().next();
    }

    @Test
    public void configureWifiHotspotBindsAndReportsOnce()
    {
        Network network = ShadowNetwork.newInstance(7);
        // The request is accepted, but the device is on "Hotspot", not "Other". Availability
        // therefore neither binds the process nor reports to Qt.
        assertTrue(NetworkExtension.configureWifiHotspot("Other", "password1"));
        onlyCallback().onAvailable(network);
        assertNull(cm.getBoundNetworkForProcess());
        assertEquals(0, ShadowNetworkExtension.configuredCalls);

        assertTrue(NetworkExtension.configureWifiHotspot("Hotspot", "password1"));
        ConnectivityManager.NetworkCallback callback = onlyCallback();
        // Two onAvailable calls for the same network bind it but report to Qt only once.
        callback.onAvailable(network);
        callback.onAvailable(network);
        assertEquals(network, cm.getBoundNetworkForProcess());
        assertEquals(1, ShadowNetworkExtension.configuredCalls);

        // An unavailable request reaches Qt as error code 4 through configureWifiHotspotError.
        callback.onUnavailable();
        assertEquals(Collections.singletonList(4), ShadowNetworkExtension.errors);

        // Losing the network unregisters the callback and unbinds the process.
        callback.onLost(network);
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertNull(cm.getBoundNetworkForProcess());
    }

    /**
     * As on older devices, no list of configured networks while Wi-Fi is off.
     */
    @Implements(WifiManager.class)
    public static class ShadowWifiManagerOfOlderDevices extends ShadowWifiManager
    {
        @Implementation
        @Override
        protected List<WifiConfiguration> getConfiguredNetworks()
        {
            // Returns null for the configured list while Wi-Fi is off, as older devices do, so the
            // helper's handling of a null list is exercised.
            return isWifiEnabled() ? super.getConfiguredNetworks() : null;
        }
    }

    @Test
    @Config(shadows = ShadowWifiManagerOfOlderDevices.class)
    public void configureWifiHotspotPreAPI29ReusesOrAddsTheNetwork()
    {
        // The existing entry is stored with quotes, and the helper finds and reuses it: the list
        // stays at one entry, and that entry is enabled.
        int existing = wifi.addNetwork(config("\"Hotspot\""));
        assertTrue(NetworkExtension.configureWifiHotspotPreAPI29("Hotspot", "password1"));
        assertEquals(1, wifi.getConfiguredNetworks().size());
        assertTrue(shadowOf(wifi).isNetworkEnabled(existing));

        // The broadcast only logs from Lollipop on: the network callback reports.
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(networkInfo).setExtraInfo("\"Hotspot\"");
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
        // Idling the main looper delivers the broadcast to the registered receiver before the
        // count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowNetworkExtension.configuredCalls);

        Network network = ShadowNetwork.newInstance(8);
        // The pre-29 path also listens with a network callback, and only that callback's
        // onAvailable reports to Qt, once however often it fires.
        shadowOf(cm).addNetwork(network, networkInfo);
        ConnectivityManager.NetworkCallback callback = onlyCallback();
        callback.onAvailable(network);
        callback.onAvailable(network);
        assertEquals(network, cm.getBoundNetworkForProcess());
        assertEquals(1, ShadowNetworkExtension.configuredCalls);

        // An SSID with no existing entry is added as a new configuration, with SSID and key both
        // wrapped in double quotes, and then enabled.
        assertTrue(NetworkExtension.configureWifiHotspotPreAPI29("New", "password2"));
        WifiConfiguration added = wifi.getConfiguredNetworks().get(1);
        assertEquals(Arrays.asList("\"New\"", "\"password2\""), Arrays.asList(added.SSID, added.preSharedKey));
        assertTrue(shadowOf(wifi).isNetworkEnabled(added.networkId));

        // With Wi-Fi off, the shadow returns null for the configured list, yet the call still
        // succeeds.
        wifi.setWifiEnabled(false);
        assertTrue(NetworkExtension.configureWifiHotspotPreAPI29("Hotspot", "password1"));
    }

    @Test
    public void configureWifiHotspotPreAPI29FailsWhenTheNetworkIsRefused()
    {
        // Makes addNetwork fail, so the helper returns false and registers no callback.
        shadowOf(wifi).setAddNetworkFailure();
        assertFalse(NetworkExtension.configureWifiHotspotPreAPI29("Hotspot", "password1"));
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void dropWifiConnectionReleasesTheRequestOnce()
    {
        NetworkExtension.configureWifiHotspot("Hotspot", "password1");
        Network network = ShadowNetwork.newInstance(9);
        onlyCallback().onAvailable(network);
        // The first drop releases the bound network and the callback and returns true. With
        // nothing left held, the second call returns false.
        assertTrue(NetworkExtension.dropWifiConnection());
        assertNull(cm.getBoundNetworkForProcess());
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertFalse(NetworkExtension.dropWifiConnection());
    }

    @Test
    public void cleanupConfigureWifiHotspotStopsListening()
    {
        Intent stateChanged = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        NetworkExtension.configureWifiHotspotPreAPI29("Hotspot", "password1");
        // The pre-29 path registers a receiver for network state changes on the application.
        // Cleanup unregisters it, and a second cleanup with nothing registered must not throw.
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(stateChanged));
        NetworkExtension.cleanupConfigureWifiHotspot();
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(stateChanged));
        NetworkExtension.cleanupConfigureWifiHotspot();
    }

    private static WifiConfiguration config(String ssid)
    {
        // Sets only the SSID; callers pass it already quoted.
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        return config;
    }
}

/*
 * Checks the static helpers that the Qt side calls on NetworkExtension. Each test first launches
 * the activity through Robolectric so that QtNative holds it, and every assertion depends on that
 * registration because the helpers take no context argument. The tests then change the shadowed
 * system services (Wi-Fi, location, connectivity) and read the helper's answer. Otherwise they
 * read the intent, toast or requested orientation that the helper leaves behind.
 */
package uk.co.melvorix.appcommon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The status, settings, message, e-mail, version and orientation helpers, called as the Qt side
 * calls them once Android has started the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkExtensionTest
{
    /**
     * Rebuilt before each test, so no test sees another test's activity or its requested
     * orientation.
     */
    private NetworkExtension activity;

    @Before
    public void startActivity()
    {
        // setup() runs the activity through create, start and resume. QtActivity.onCreate
        // registers it with QtNative during this step, and the static helpers reach the activity
        // only through that registration.
        activity = Robolectric.buildActivity(NetworkExtension.class).setup().get();
    }

    @Test
    public void launcherStartsTheActivityThatQtSees()
    {
        // The package's launch intent must name NetworkExtension itself, the same activity that
        // QtNative returns, not a separate entry activity.
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(NetworkExtension.class.getName(), launch.getComponent().getClassName());
        assertSame(activity, QtNative.activity());
    }

    @Test
    public void isWifiEnabledFollowsTheDevice()
    {
        // Toggling the shadowed manager is enough, because the helper reads the state anew on each
        // call, as the two opposite answers show.
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        assertTrue(NetworkExtension.isWifiEnabled());
        wifi.setWifiEnabled(false);
        assertFalse(NetworkExtension.isWifiEnabled());
    }

    @Test
    public void isLocationEnabledNeedsAnEnabledProvider()
    {
        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // One enabled provider is enough for true. The loop below must disable every provider, not
        // only GPS, before the answer turns false.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(NetworkExtension.isLocationEnabled());
        for (String provider : location.getAllProviders())
        {
            shadowOf(location).setProviderEnabled(provider, false);
        }
        assertFalse(NetworkExtension.isLocationEnabled());
    }

    @Test
    public void gotoLocationSettingsOpensThem()
    {
        NetworkExtension.gotoLocationSettings();
        // The helper starts the settings screen itself, and the test reads that request from the
        // application's record of started activities.
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());
    }

    @Test
    public void showNotificationShowsAToast()
    {
        NetworkExtension.showNotification("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendEmailComposesAMessageWithTheAttachment() throws Exception
    {
        // The attachment must exist and hold content, here under the app's files directory, so
        // that the helper has a real file to share.
        File file = new File(activity.getFilesDir(), "log.txt");
        try (FileWriter writer = new FileWriter(file))
        {
            writer.write("log");
        }
        NetworkExtension.sendEmail("Body", "Subject", "a@b.uk", file.getPath());
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertArrayEquals(new String[]{"a@b.uk"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Subject", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The mail intent is an ACTION_SEND carrying the content, with a mailto: selector that
        // limits the apps able to resolve it to mail handlers.
        assertEquals(Uri.parse("mailto:"), sent.getSelector().getData());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared as a content URI from a file provider, with the read-grant flag set
        // so that the receiving app can open it.
        assertEquals("content", uri.getScheme());
        assertEquals("com.tinraven.magicqfileprovider", uri.getAuthority());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void sendEmailWithoutAFileOrAnAppFallsBack()
    {
        // A null path and a path to a file that does not exist both still send the message, only
        // without EXTRA_STREAM.
        NetworkExtension.sendEmail("Body", "Subject", "a@b.uk", null);
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra(Intent.EXTRA_STREAM));
        NetworkExtension.sendEmail("Body", "Subject", "a@b.uk", new File(activity.getFilesDir(), "none").getPath());
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra(Intent.EXTRA_STREAM));

        // With activity checking on, Robolectric throws when no activity handles the intent, as on
        // a device with no mail app. The helper then shows this toast instead of failing.
        shadowOf(activity.getApplication()).checkActivities(true);
        NetworkExtension.sendEmail("Body", "Subject", "a@b.uk", null);
        assertEquals("Failed to send message", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appVersionComesFromTheManifest()
    {
        // Both values come from the test manifest: version code 1 and name "1.0".
        assertEquals(1, NetworkExtension.appVersionCode());
        assertEquals("1.0", NetworkExtension.appVersionName());
    }

    @Test
    public void hasMobileDataLooksForACellularNetwork()
    {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network is first given empty capabilities, so no network reports any transport and
        // the answer must be false.
        for (Network network : cm.getAllNetworks())
        {
            shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
        }
        assertFalse(NetworkExtension.hasMobileData());

        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // Marking just the first network as cellular turns the answer to true.
        shadowOf(cm).setNetworkCapabilities(cm.getAllNetworks()[0], cellular);
        assertTrue(NetworkExtension.hasMobileData());
    }

    @Test
    public void currentSsidNeedsACompletedConnection()
    {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Hotspot");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        // The expected SSID keeps its surrounding double quotes, so callers comparing it with a
        // bare name must allow for them.
        assertEquals("\"Hotspot\"", NetworkExtension.currentSSID());

        // Once the supplicant is no longer COMPLETED, the helper gives an empty string rather than
        // the last SSID.
        shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
        assertEquals("", NetworkExtension.currentSSID());
    }

    @Test
    public void lockOrientationSetsTheFiveOrientations()
    {
        // Entry i is the orientation that argument i maps to: 0 unspecified, 1 landscape, 2
        // portrait, 3 reverse landscape, 4 reverse portrait.
        int[] expected = {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT};
        for (int orientation = 0; orientation < expected.length; orientation++)
        {
            NetworkExtension.lockOrientation(orientation);
            assertEquals(expected[orientation], activity.getRequestedOrientation());
        }
        // Argument 5 is past the table. Afterwards the request is still reverse portrait, as the
        // index-4 call left it.
        NetworkExtension.lockOrientation(5);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
    }
}

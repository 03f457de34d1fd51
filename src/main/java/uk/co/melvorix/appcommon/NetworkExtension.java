/*
 * Static helpers that Qt native code calls through the current Qt activity. They report Wi-Fi,
 * location and mobile-data status, open the location settings and email apps, read the app
 * version, show toasts, lock screen orientation and join a given Wi-Fi hotspot. Hotspot joining
 * branches by platform level: from Q a WifiNetworkSpecifier request is made, while below Q a
 * WifiConfiguration is reused or added and enabled, a broadcast receiver watches connection state
 * and, from Lollipop, a network request binds the process. The static fields requiredSsid,
 * configured, connectivityManager and networkCallback are shared by these paths. Outcomes go back
 * to native code through wifiHotspotConfigured and configureWifiHotspotError.
 */
package uk.co.melvorix.appcommon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.qtproject.qt5.android.QtNative;
import org.qtproject.qt5.android.bindings.QtActivity;

/**
 * Every method is static and reaches the running activity through QtNative.activity() rather than
 * through this instance, so the methods can be called from native code without an object.
 */
public class NetworkExtension extends QtActivity
{
    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    public static boolean isWifiEnabled()
    {
        Activity activity = QtNative.activity();
        // The WifiManager is fetched from the application context; the result tells whether the
        // Wi-Fi radio is switched on, not whether a network has been joined.
        WifiManager wifiMgr =
                (WifiManager) activity.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
        return wifiMgr.isWifiEnabled();
    }

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    public static boolean isLocationEnabled()
    {
        Activity activity = QtNative.activity();

        try
        {
            LocationManager locationMgr =
                    (LocationManager) activity.getApplicationContext()
                            .getSystemService(Context.LOCATION_SERVICE);

            // Check for providers indicating location services is enabled
            List<String> providers = locationMgr.getProviders(true);
            // getProviders(true) lists only enabled providers, so any enabled provider counts as
            // location being on and an empty list gives false.
            return (providers.size() != 0);
        }
        catch (Exception ex)
        {
            // Any exception, including one from the service lookup, is printed and the method
            // falls through to return false.
            ex.printStackTrace();
        }

        return false;
    }

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    public static void gotoLocationSettings()
    {
        Activity activity = QtNative.activity();
        // The settings screen is opened without waiting for a result, so a change made there is
        // seen only by calling isLocationEnabled again.
        activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    public static void showNotification(String msg)
    {
        Activity activity = QtNative.activity();
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    public static void sendEmail(String body, String subject, String address, String filePath)
    {
        Activity activity = QtNative.activity();
        Context context = activity.getApplicationContext();

        // The mailto selector limits which apps can resolve the intent to mail handlers, while the
        // ACTION_SEND intent carries the address, subject, body and attachment.
        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL takes an array of addresses, so the single address is wrapped in a
        // one-element array.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
        emailIntent.setSelector(selectorIntent);
        // An attachment is added only when a path is given and the file exists; otherwise the mail
        // is sent without one and no error is shown.
        if (filePath != null)
        {
            File file = new File(filePath);
            if (file.exists())
            {
                // The read grant lets the receiving app open the content URI that FileProvider
                // builds; the authority string passed to getUriForFile has to match a FileProvider
                // declared for this app.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri uri = FileProvider.getUriForFile(context, "com.tinraven.magicqfileprovider", file);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }
        }

        try
        {
            // When no app resolves the intent, a chooser is tried next and a toast is shown if
            // that also fails; a FileUriExposedException gets its own toast.
            activity.startActivity(emailIntent);
        }
        catch(android.content.ActivityNotFoundException ex)
        {
            try
            {
                activity.startActivity(Intent.createChooser(emailIntent, "Which app?"));
            }
            catch (Exception e)
            {
                Toast.makeText(activity, "Failed to send message", Toast.LENGTH_SHORT).show();
            }
        }
        catch (android.os.FileUriExposedException e)
        {
            Toast.makeText(activity, "External app doesn't have permission to access file", Toast.LENGTH_SHORT).show();
        }

    }

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    public static int appVersionCode()
    {
        // Stays 0 when the package lookup throws, so callers get 0 rather than an exception.
        int versionCode = 0;

        try
        {
            Context context = QtNative.activity().getApplicationContext();
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return versionCode;
    }

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    public static String appVersionName()
    {
        // Stays empty when the package lookup throws.
        String versionName = "";

        try
        {
            Context context = QtNative.activity().getApplicationContext();
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return versionName;
    }

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    public static boolean hasMobileData()
    {
        // Below Lollipop this always returns false. Otherwise every known network is checked, and
        // the first one with cellular transport returns true; a network whose capabilities come
        // back null is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ConnectivityManager cm = (ConnectivityManager)
                    QtNative.activity().getSystemService(Context.CONNECTIVITY_SERVICE);

            Network[] networks = cm.getAllNetworks();

            for (int i=0; i<networks.length; i++)
            {
                NetworkCapabilities nc = cm.getNetworkCapabilities(networks[i]);
                // A cellular network only has to exist; it need not be the default network or
                // offer internet access.
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    return true;
            }
        }

        return false;
    }

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    public static native void configureWifiHotspotError(int error);
    /**
     * Both native methods report hotspot results; configureWifiHotspotError receives 4 from an
     * onUnavailable callback and 5 from a DISCONNECTED broadcast when nonCurrentManualNetwork is
     * set.
     */
    public static native void wifiHotspotConfigured(); // network bound and client can connect to configured SSID

    private static boolean nonCurrentManualNetwork = false;
    /**
     * Holds the SSID without quotes as given by the caller; every match compares it against an
     * SSID with its quote characters stripped.
     */
    private static String requiredSsid;

    /**
     * Reset to false when an attempt begins and set to true just before wifiHotspotConfigured is
     * called, so each attempt reports success at most once.
     */
    private static boolean configured = false;
    /**
     * connectivityManager and networkCallback are set together by configureWifiHotspotAPI29 and
     * requestNetworkAndBind, and cleared together by dropWifiConnection.
     */
    private static ConnectivityManager.NetworkCallback networkCallback = null;
    private static ConnectivityManager connectivityManager = null;

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    private static void LogDebug(String message)
    {
    }

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    private static final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        // Registered only by configureWifiHotspotPreAPI29 and removed by
        // cleanupConfigureWifiHotspot; other broadcast actions are ignored.
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                switch (networkInfo.getDetailedState())
                {
                    case CONNECTED:
                        LogDebug("CONNECTED "+ currentSSID());
                        String s = networkInfo.getExtraInfo();

                        // The extra info holds the SSID, usually in quotes, so quotes are removed
                        // before comparing; for example "\"Lab\"" becomes Lab and matches a
                        // requiredSsid of Lab.
                        if (s!=null && s.length()>0 && requiredSsid.equals(s.replace("\"","")))
                        {
                            // Below Lollipop this broadcast is the only success signal; from
                            // Lollipop the callback in requestNetworkAndBind reports success after
                            // binding the process.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                            {
                                if (!configured)
                                {
                                    configured = true;

                                    wifiHotspotConfigured();
                                }
                            }
                            else
                            {
                                // device and requested networks will be bound in a callback
                            }
                        }

                        break;

                    case DISCONNECTED:
                        LogDebug("DISCONNECTED");

                        // A disconnect is reported as error 5 only while nonCurrentManualNetwork
                        // is true; otherwise it is just logged.
                        if (nonCurrentManualNetwork)
                        {
                            configureWifiHotspotError(5);
                        }

                        break;

                    default:
                    {
                        LogDebug("NETWORK_STATE_CHANGED_ACTION "+ networkInfo.getState()+" "+
                                networkInfo.getDetailedState()+" "+
                                networkInfo.getExtraInfo()+
                                currentSSID());

                        break;
                    }
                }
            }
        }
    };

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    public static String currentSSID()
    {
        Activity activity = QtNative.activity();
        WifiManager wifiManager =
                (WifiManager) activity.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);

        // this returns SSID || "\"" + SSID + "\""
        if (wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED)
        {
            return wifiManager.getConnectionInfo().getSSID();
        }
        else
        {
            return "";
        }
    }

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    public static void cleanupConfigureWifiHotspot()
    {
        try
        {
            if (broadcastReceiver != null)
            {
                // unregisterReceiver throws when the receiver is not registered, which the catch
                // below absorbs.
                QtNative.activity().unregisterReceiver(broadcastReceiver);
            }
        }
        catch (Exception ex)
        {
            // when app starts we may unregister before registered
            // so ignore any exception here
        }
    }

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    public static boolean configureWifiHotspot(final String ssid, final String password)
    {
        boolean ok;
        // WifiNetworkSpecifier exists only from Q (API 29), so older devices take the
        // WifiConfiguration path. The Q path always returns true and its outcome arrives later
        // through the native callbacks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ok = configureWifiHotspotAPI29(ssid, password);
        else
            ok = configureWifiHotspotPreAPI29(ssid, password);

        return ok;
    }

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    public static boolean configureWifiHotspotAPI29(final String ssid, final String password)
    {
        // Cleared so that the callback of this new request can report success even if an earlier
        // attempt already did.
        configured = false;

        requiredSsid = ssid;

        WifiNetworkSpecifier wns = new WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password)
                .build();

        // The INTERNET capability is removed so that a hotspot without internet access still
        // satisfies the request; the specifier restricts the match to this SSID with a WPA2
        // passphrase, and the system asks the user to approve the connection.
        NetworkRequest nr = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(wns)
                .build();

        // The previous request is released before the fields are overwritten; otherwise its
        // callback would stay registered with no reference left to unregister it.
        dropWifiConnection();

        connectivityManager = (ConnectivityManager) QtNative.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback()
        {
            @Override
            public void onAvailable(Network network)
            {
                super.onAvailable(network);

                // The network is bound only when the connected SSID, with quotes stripped, equals
                // requiredSsid.
                if (requiredSsid.equals(currentSSID().replace("\"","")))
                {
                    // The current binding is cleared before binding to the new network; if the
                    // bind fails, the failure is only logged and neither native callback is made.
                    connectivityManager.bindProcessToNetwork(null);
                    if (!connectivityManager.bindProcessToNetwork(network))
                        LogDebug("bindProcessToNetwork failed");
                    else
                    {
                        if (!configured)
                        {
                            configured = true;

                            wifiHotspotConfigured();
                        }
                        else
                        {
                            LogDebug("wifiHotspotConfigured already called");
                        }
                    }
                }
            }

            @Override
            public void onUnavailable()
            {
                super.onUnavailable();
                // With the timeout given to requestNetwork, this runs when no matching network is
                // found in time, and native code receives error 4.
                configureWifiHotspotError(4);
            }

            @Override
            public void onLost(Network network)
            {
                super.onLost(network);
                // A lost network releases the request and the process binding without reporting an
                // error; joining again needs a new configureWifiHotspot call.
                dropWifiConnection();
            }

        };

        // The timeout is 1000 * 20 = 20000 ms, after which onUnavailable fires if the network was
        // never made available.
        connectivityManager.requestNetwork(nr, networkCallback, 1000 * 20);

        return true;
    }

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    public static boolean dropWifiConnection()
    {
        // Both fields are non-null only while a request made by this class is outstanding; after a
        // release both are null, so a second call returns false.
        if (connectivityManager != null && networkCallback != null)
        {
            // bindProcessToNetwork exists from M; earlier levels use setProcessDefaultNetwork to
            // clear the binding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                connectivityManager.bindProcessToNetwork(null);
            else
                connectivityManager.setProcessDefaultNetwork(null);
            connectivityManager.unregisterNetworkCallback(networkCallback);
            connectivityManager = null;
            networkCallback = null;
            return true;
        }
        return false;
    }

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    public static boolean configureWifiHotspotPreAPI29(final String ssid, final String password)
    {
        // Set before the receiver is registered so that broadcasts from this attempt are compared
        // against the new SSID.
        requiredSsid = ssid;

        Activity activity = QtNative.activity();
        WifiManager wifiManager =
                (WifiManager) activity.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        activity.registerReceiver(broadcastReceiver, intentFilter);

        boolean result = true;

        // DEPRECATED BY ANDROID
        String configSSID = "\"" + ssid + "\"";
        // The passphrase is wrapped in quotes as well, because WifiConfiguration reads an unquoted
        // preSharedKey as a hex key.
        String configPassword = "\"" + password + "\"";

        // reuse an existing configuration for this SSID if there is one
        int netID = -1;
        // The comparison uses the quoted form because configured networks store text SSIDs that
        // way. When an entry matches, its stored password is kept and the password argument is not
        // applied. Older devices return no list while Wi-Fi is off; then the network is added.
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration configuration : configuredNetworks != null ? configuredNetworks : Collections.<WifiConfiguration>emptyList())
        {
            if (configuration.SSID != null && configuration.SSID.equals(configSSID))
            {
                netID = configuration.networkId;
                break;
            }
        }
        if (netID==-1)
        {
            WifiConfiguration conf = new WifiConfiguration();
            conf.SSID = configSSID;
            conf.preSharedKey = configPassword;

            // addNetwork returns -1 on failure, and the check below treats that the same as no
            // network being found.
            netID = wifiManager.addNetwork(conf);
            LogDebug("addNetwork " + ssid + " " + netID);
        }

        if (netID==-1)
        {
            result = false;
        }
        else
        {
            // Cleared only when there is a network to enable, so a failed lookup or add leaves the
            // previous state untouched.
            configured = false;

            LogDebug("enableNetwork "+netID);
            // Passing true disables the other configured networks so that the device tries this
            // one. A true result means only that enable was accepted; success is reported later by
            // the receiver or by the callback.
            if (!wifiManager.enableNetwork(netID,true))
            {
                result = false;
                LogDebug("enableNetwork failed "+netID);
            }
            else
            {
                requestNetworkAndBind();
                LogDebug("enableNetwork succeeded "+netID);
            }
        }

        return result;
    }

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    private static void requestNetworkAndBind()
    {
        // Below Lollipop nothing is requested, and success comes from the broadcast receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Activity activity = QtNative.activity();

            // As in configureWifiHotspotAPI29, the earlier request is released first.
            dropWifiConnection();
            // Any earlier request is released first, and the fields are then set together for
            // dropWifiConnection to clear later.
            connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // Removing the INTERNET capability lets a hotspot without internet access satisfy the
            // request; no timeout is passed to requestNetwork here.
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

            networkCallback = new ConnectivityManager.NetworkCallback()
            {
                @Override
                public void onUnavailable()
                {
                    super.onUnavailable();
                    configureWifiHotspotError(4);
                }

                @Override
                public void onAvailable(Network network)
                {
                    super.onAvailable(network);
                    // A null NetworkInfo skips the network without binding or clearing the
                    // binding.
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo != null)
                    {
                        // There are two ways to match. In the first, the extra info is non-empty
                        // and equals requiredSsid once quotes are removed. In the second, from P,
                        // the extra info is null and the current SSID matches. The && operators
                        // bind tighter than ||, so these are separate alternatives.
                        String s = networkInfo.getExtraInfo();
                        // from P the extra info may be null, so fall back to the connected SSID
                        if (s!=null && s.length()>0 && requiredSsid.equals(s.replace("\"","")) ||
                            Build.VERSION.SDK_INT>=Build.VERSION_CODES.P && s==null && requiredSsid.equals(currentSSID().replace("\"","")))
                        {
                            // From M the binding is cleared and then set; the bind result is only
                            // logged. Below M, setProcessDefaultNetwork is used instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            {
                                connectivityManager.bindProcessToNetwork(null);

                                if (connectivityManager.bindProcessToNetwork(network))
                                {
                                    LogDebug("Bind succeeded. Bound to " + connectivityManager.getBoundNetworkForProcess());
                                }
                            }
                            else
                            {
                                connectivityManager.setProcessDefaultNetwork(network);
                            }

                            if (!configured)
                            {
                                configured = true;

                                wifiHotspotConfigured();
                            }
                        }
                        else
                        {
                            // For a Wi-Fi network with another SSID, the process binding is
                            // cleared so that traffic is not tied to it.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                connectivityManager.bindProcessToNetwork(null);
                            else
                                connectivityManager.setProcessDefaultNetwork(null);
                        }
                    }
                }
            };
            connectivityManager.requestNetwork(builder.build(), networkCallback);
        }
    }

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------
    public static void lockOrientation(int orientation)
    {
        Activity activity = QtNative.activity();
        // Each listed case overwrites this portrait default. Values outside 0 to 4 return early
        // and leave the current orientation unchanged.
        int activityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        switch (orientation)
        {
            case 0: // none
            {
                activityOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
            }
            case 1: // landscape
            {
                activityOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            }
            case 2: // portrait
            {
                activityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            }
            case 3: // reverse landscape
            {
                activityOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            }
            case 4: // reverse portrait
            {
                activityOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            }
            default:
                return;
        }

        // An unspecified orientation, from value 0, lets the system choose the orientation again.
        activity.setRequestedOrientation(activityOrientation);
    }

}

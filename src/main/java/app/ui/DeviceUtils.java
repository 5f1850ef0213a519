/*
 * Device helpers: pixel conversion, a cached device identifier, runtime permission requests and a
 * local IPv4 lookup. getDeviceId joins several hardware and system identifiers into one string,
 * hashes it with md5 and stores the hash in shared preferences, so later calls return the stored
 * value without recomputing it. The permission helper relies on the activity's permission result
 * callback to report the outcome of any request it makes.
 */
package app.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import app.ui.prefs.PreferenceKeys;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceUtils {

    private static final Uri gservicesUri = Uri.parse("content://com.google.android.gsf.gservices");

    /**
     * Returns the lowercase hex MD5 of s, or null if the MD5 algorithm is unavailable.
     */
    private static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes(), 0, s.length());
            String hex = new BigInteger(1, digest.digest()).toString(16);

            // BigInteger drops leading zero digits, so a digest starting with byte 0x0a yields 31
            // characters and gets one '0' prepended to reach 32.
            while (hex.length() < 32) {
                hex = "0" + hex;
            }

            return hex;
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public static int dpToPx(float dp, Context context) {
        float density = getDensity(context);
        // Truncates toward zero: 7 dp at density 2.75 gives 19.25, returned as 19.
        return (int) (dp * density);
    }

    private static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static String getDeviceId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PreferenceKeys.prefsName, 0);

        // A stored value is reused unless it is empty or equals the fixed constant; either of
        // those forces a rebuild.
        String uuid = sharedPreferences.getString("MdbsUUID", "");
        if (!"".equals(uuid) && !"MDI6MDA6MDA6MDA6MDA6MDA=".equals(uuid)) {
            return uuid;
        }

        WifiManager wifiService = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiService.getConnectionInfo();
        String macId = wifiInfo.getMacAddress();
        String serviceName = "";

        // A null MAC or the fixed 02:00:00:00:00:00 value adds nothing to the input.
        if (macId != null && !"02:00:00:00:00:00".equals(macId)) {
            serviceName += macId;
        }

        if (DeviceUtils.isMarshmallowOrLater()) {
            // String concatenation appends "null" when this setting is absent; the same holds for
            // the Android ID below.
            String tetherMacId = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
            serviceName += tetherMacId;
        } else {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                serviceName += bluetoothAdapter.getAddress();
            }
        }

        String actualId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        serviceName += actualId;

        if (Build.VERSION.SDK_INT > 9) {
            serviceName += Build.SERIAL;
        }

        // The second column of the first row is parsed as a decimal long and appended in hex; a
        // non-numeric value throws NumberFormatException.
        Cursor cursor = context.getContentResolver().query(gservicesUri, null, null, new String[]{"android_id"}, null);
        try {
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() >= 2) {
                serviceName += Long.toHexString(Long.parseLong(cursor.getString(1)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Colons are stripped before hashing; if md5 returns null, null is stored and returned.
        serviceName = md5(serviceName.replace(":", ""));

        SharedPreferences.Editor spEditor = sharedPreferences.edit();
        spEditor.putString("MdbsUUID", serviceName);
        // commit writes synchronously, so the value is persisted before the method returns.
        spEditor.commit();

        return serviceName;
    }

    public static String getDeviceUuid(Context context) {
        return getDeviceId(context);
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns true only when every permission is already granted, including when none are given;
     * otherwise requests just the missing ones under requestCode and returns false.
     */
    @TargetApi(23)
    public static boolean requestPermissionsIfNeeded(Activity activity, int requestCode, String... permissions) {
        List<String> neededPermissions = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                neededPermissions.add(permission);
            }
        }

        if (neededPermissions.size() == 0) {
            return true;
        } else {
            String[] requestedPermissionsArray = new String[neededPermissions.size()];
            neededPermissions.toArray(requestedPermissionsArray);
            activity.requestPermissions(requestedPermissionsArray, requestCode);
            return false;
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or an empty
     * string if none is found or any exception occurs.
     */
    public String getLocalIpAddress() {
        String ip = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        if (addr instanceof Inet4Address) {
                            return addr.getHostAddress().toString();
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return ip;
    }
}

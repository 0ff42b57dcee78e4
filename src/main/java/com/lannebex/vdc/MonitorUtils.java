package com.lannebex.vdc;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MonitorUtils {

    private static final String TAG = MonitorUtils.class.getSimpleName();
    private static final int BYTES_IN_KBYTE = 1024;
    private static final String IP_ADDRESS_PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

    static final long MILLISECONDS_IN_SECOND = 1000L;
    /**
     * SimpleDateFormat pattern in which "kk" is the 1 to 24 hour of day and "z" is the time zone
     * name.
     */
    static final String LOG_DATE_FORMAT = "yyyy-MM-dd:kk:mm:ss.SSS z";
    static final String DEFAULT_MAC_ADDRESS = "00:00:00:00:00:00";
    static final String DEFAULT_IP_ADDRESS = "0.0.0.0";
    /**
     * Upper bound used by toUnsignedInteger when it clamps values.
     */
    static final long MAX_UINT32 = 4294967294L;

    /**
     * Private so the static helpers cannot be instantiated.
     */
    private MonitorUtils() {
    }

    /**
     * Returns the SHA-256 hash of ANDROID_ID from AESCryptoUtils.sha256Hash. A missing id gives
     * the literal string "null", and if the hash algorithm is unavailable the raw, unhashed id is
     * returned instead.
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            return androidId == null ? "null" : AESCryptoUtils.sha256Hash(androidId);
        } catch (NoSuchAlgorithmException ex) {
            Log.d(TAG, "Failed to generate Hashed device Id error = " + ex.getMessage());
        }
        return androidId;
    }

    public static String getAgentVersion() {
        // The agent version is a fixed three-part prefix followed by the build version from
        // BuildConfig, so getAgentVersionLong packs the build number into the lowest byte.
        String agentVersion = "2.7.0." + BuildConfig.JENKINS_BUILD_VERSION;
        Log.d(TAG, "AgentVersion=" + agentVersion);
        return agentVersion;
    }

    public static String getBuildVersion() {
        return BuildConfig.JENKINS_BUILD_VERSION;
    }

    static long getAgentVersionLong() {
        return getVersionLong(getAgentVersion());
    }

    static long getAppVersionLong(Context context) {
        return getVersionLong(getAppVersion(context));
    }

    static long getVersionLong(String agentVersionString) {
        long version = 0;
        if (TextUtils.isEmpty(agentVersionString)) {
            return version;
        }
        String agentVersion[] = agentVersionString.split("\\.");
        try {
            // If any of the first four parts is not numeric, the assignment never happens and the
            // whole result stays 0.
            version = convertToLong(new long[]{
                    (agentVersion.length >= 1) ? Long.parseLong(agentVersion[0]) : 0,
                    (agentVersion.length >= 2) ? Long.parseLong(agentVersion[1]) : 0,
                    (agentVersion.length >= 3) ? Long.parseLong(agentVersion[2]) : 0,
                    (agentVersion.length >= 4) ? Long.parseLong(agentVersion[3]) : 0
            });
        } catch (NumberFormatException e) {
            Log.e(TAG, "Can't detect numeric parent agent version - wrong format", e);
        }
        return version;
    }

    /**
     * Returns "" when the package lookup throws, unlike getAppVersion, which falls back to "0".
     */
    public static String getAppVersionName(Context context) {
        String version = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            Log.e(TAG, "getAppVersion() Error get app version", e);
        }
        return version;
    }

    public static String getAppVersion(Context context) {
        String appVersion;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Joins the version name and the version code cast to int, so name "1.3" with code 42
            // becomes "1.3.42". That string can then feed getVersionLong.
            appVersion = packageInfo.versionName + "." + (int) PackageInfoCompat.getLongVersionCode(packageInfo);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Can't detect parent app version", e);
            appVersion = "0";
        }
        Log.d(TAG, "AppVersion=" + appVersion);
        return appVersion;
    }

    /**
     * Packs the first two characters of the code little-endian into element 0 and the first three
     * into element 1. "en" gives 'e' | 'n'<<8 = 101 + 28160 = 28261 with element 1 set to 0.
     * Characters after the third are ignored.
     */
    static long[] parseLanguage(String language) {

        long[] longLanguage;
        if (!TextUtils.isEmpty(language) && language.length() >= 2) {
            if (language.length() == 2) {
                longLanguage = new long[2];
                longLanguage[0] = Character.codePointAt(language, 0) | Character.codePointAt(language, 1) << 8;
                longLanguage[1] = 0;
            } else {
                longLanguage = new long[2];
                longLanguage[0] = Character.codePointAt(language, 0) | Character.codePointAt(language, 1) << 8;
                longLanguage[1] = Character.codePointAt(language, 0) | Character.codePointAt(language, 1) << 8 | Character.codePointAt(language, 2) << 16;
            }
        } else {
            // Null, empty or one-character input is logged and falls back to the packed "un" and
            // "und" codes.
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "audioLanguage:" + language);
            longLanguage = new long[2];
            longLanguage[0] = Character.codePointAt("un", 0) | Character.codePointAt("un", 1) << 8;
            longLanguage[1] = Character.codePointAt("und", 0) | Character.codePointAt("und", 1) << 8 | Character.codePointAt("und", 2) << 16;
        }

        return longLanguage;
    }

    static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * The context is not used; the address always comes from the network interface scan.
     */
    static String getMacAddress(Context context) {
        return getMacAddr();
    }

    /**
     * Returns the hardware address of the first interface that is up, is not loopback and is not
     * named dummy0. If that interface has no hardware address, the all-zero string is returned and
     * later interfaces are not tried.
     */
    static String getMacAddr() {

        try {

            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface nif : all) {
                String nicname = nif.getName();

                if (nif.isUp() && !nicname.equalsIgnoreCase("dummy0") && !nif.isLoopback()) {

                    Log.d(TAG, "NIF is up");

                    Log.d(TAG, nif.getName());
                    // Get hardware address
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "00:00:00:00:00:00";
                    }

                    StringBuilder macAddr = new StringBuilder();
                    // "%02X:" appends ':' after each byte
                    for (byte aByte : macBytes) {
                        // The Byte argument is formatted as its unsigned value, so a byte of -1
                        // prints "FF" and bytes {0x0A, 0xFF} become "0A:FF".
                        macAddr.append(String.format("%02X:", aByte));
                    }
                    // Since the last byte will be at the end, remove ':' at the end
                    if (macAddr.length() > 0) {
                        macAddr.deleteCharAt(macAddr.length() - 1);
                    }
                    return macAddr.toString();
                }
            }

        } catch (SocketException ex) {
            Log.e(TAG, "Can't get MAC address", ex);
        }

        return "00:00:00:00:00:00";
    }


    /**
     * Unlike getIpAddress, this keeps overwriting ip for every non-loopback address of every
     * interface, and it also accepts IPv6. The context parameter is not used.
     */
    static String getIpAddressOld(Context context) {
        // The last non-loopback address found wins
        String ip = "0.0.0.0";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface interf : interfaces) {
                List<InetAddress> addrs = Collections.list(interf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        // Uppercasing only affects IPv6 hex digits; IPv4 text is digits and dots.
                        ip = addr.getHostAddress().toUpperCase(Locale.US);
                        if (!(addr instanceof Inet4Address)) {
                            // Drops the IPv6 scope suffix, so "fe80::1%wlan0" becomes "FE80::1".
                            int delim = ip.indexOf('%');
                            if (delim >= 0) {
                                ip = ip.substring(0, delim);
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, "Can't detect ip address", ex);
        }

        return ip;
    }

    /**
     * Returns the first non-loopback IPv4 address in enumeration order, or DEFAULT_IP_ADDRESS if
     * none is found or the scan throws.
     */
    public static String getIpAddress() {

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddress = intf.getInetAddresses(); enumIpAddress.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddress.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "IP Address detection error", e);
        }

        return DEFAULT_IP_ADDRESS;
    }

    static String getNetMask(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        int mask = dhcpInfo.netmask;
        int maskA = mask & 0xFF, maskB = mask >> 8 & 0xFF, maskC = mask >> 16 & 0xFF, maskD = mask >> 24 & 0xFF;
        return String.format(Locale.US, "%d.%d.%d.%d", maskA, maskB, maskC, maskD);
    }

    static long ipAddressToLong(String ipAddress) {
        long longIpAddress = 0;
        if (TextUtils.isEmpty(ipAddress)) {
            return longIpAddress;
        }
        String[] ipStrings = ipAddress.split("\\.");
        if (4 != ipStrings.length) {
            return longIpAddress;
        }
        try {
            longIpAddress = convertToLong(new long[]{
                    Long.parseLong(ipStrings[0]),
                    Long.parseLong(ipStrings[1]),
                    Long.parseLong(ipStrings[2]),
                    Long.parseLong(ipStrings[3])
            });
        } catch (NumberFormatException e) {
            Log.e(TAG, "Error while converting ip address to int", e);
        }
        return longIpAddress;
    }

    /**
     * Resolves the name, which can block on a DNS query. An IPv6 result has no dots, so
     * ipAddressToLong returns 0 for it, just as an unknown host does.
     */
    static long getIpAddress(String streamDomain) {
        long address = 0;
        try {
            String ipAddress = InetAddress.getByName(streamDomain).getHostAddress();
            address = MonitorUtils.ipAddressToLong(ipAddress);
        } catch (UnknownHostException e) {
            Log.e(TAG, "Can not get domain from ip address");
        }

        return address;
    }

    /**
     * Returns 0 for empty or non-numeric input. The value is not range-checked as a port.
     */
    static long portToLong(String port) {
        long result = 0;
        if (TextUtils.isEmpty(port)) {
            return result;
        }
        try {
            result = Long.parseLong(port);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Error while converting ip address to int", e);
        }
        return result;
    }

    static long configurationVersionToLong(String versionString) {
        return versionToLong(versionString, LongEncoding.CONFIGURATION);
    }

    static long versionToLong(String versionString) {
        return versionToLong(versionString, LongEncoding.APPLICATION);
    }

    private static long versionToLong(String versionString, LongEncoding longEncoding) {
        long version = 0;
        if (TextUtils.isEmpty(versionString)) {
            return version;
        }
        String[] versionValues = versionString.split("\\.");

        // split drops trailing empty strings, so input made only of dots such as "..." yields an
        // empty array and returns 0 here.
        if (0 >= versionValues.length) {
            return version;
        }

        try {
            version = Long.parseLong(versionValues[0]) << 24;
        } catch (NumberFormatException e) {
            Log.e(TAG, "Can't get version major", e);
        }

        if (2 <= versionValues.length) {
            try {
                version |= Long.parseLong(versionValues[1]) << 16;
            } catch (NumberFormatException e) {
                Log.e(TAG, "Can't get version minor", e);
            }
        }

        if (3 <= versionValues.length) {
            try {
                // In CONFIGURATION mode both the third and the fourth part are ORed into the low
                // bits unshifted, so they overlap.
                version |= longEncoding.equals(LongEncoding.APPLICATION) ? Long.parseLong(versionValues[2]) << 8 : Long.parseLong(versionValues[2]);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Can't get version build_number", e);
            }
        }

        if (4 <= versionValues.length) {
            try {
                version |= Long.parseLong(versionValues[3]);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Can't get version patch", e);
            }

        }

        return version;
    }

    /**
     * Puts up to four values into descending byte positions with OR; entries after the fourth are
     * ignored, and null or empty input gives 0. Values above 255 spill into the next field,
     * because nothing masks them.
     */
    static long convertToLong(long[] values) {
        long result = 0;
        if (values != null && values.length > 0) {
            result = values[0] << 24;
            if (2 <= values.length) {
                result |= values[1] << 16;
            }
            if (3 <= values.length) {
                result |= values[2] << 8;
            }
            if (4 <= values.length) {
                result |= values[3];
            }
        }

        return result;
    }

    /**
     * 32-bit FNV-1a: it XORs each UTF-16 char into the hash and then multiplies by the FNV prime,
     * masking to 32 bits after each step. The result is never negative, because of the mask.
     */
    static long getFNVHashByModule(final String stringToHash) {
        long hash = 0x811c9dc5L;
        long p = 0x01000193L;
        for (int i = 0, length = stringToHash.length(); i < length; ++i) {
            hash = (hash ^ stringToHash.charAt(i)) & 0xffffffffL;
            hash = (hash * p) & 0xffffffffL;
        }

        return Math.abs(hash);
    }

    static long getFreeMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        // availMem is in bytes; the result is in KiB.
        return memoryInfo.availMem / BYTES_IN_KBYTE;
    }

    /**
     * Returns total minus available memory in KiB, or 0 below JELLY_BEAN, where the code does not
     * read the total.
     */
    static long getUsedMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return (MemoryInfoNewApiWrapper.getTotalMemory(memoryInfo) - memoryInfo.availMem) / BYTES_IN_KBYTE;
        }

        return 0;
    }

    /**
     * Keeps the totalMem read in its own class. It is reached only behind the JELLY_BEAN check in
     * getUsedMemory.
     */
    static class MemoryInfoNewApiWrapper {
        static long getTotalMemory(ActivityManager.MemoryInfo memoryInfo) {
            return memoryInfo.totalMem;
        }
    }

    static long getDeviceUptime() {
        // uptimeMillis does not count time spent in deep sleep.
        return SystemClock.uptimeMillis();
    }

    static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * On O and later this returns 0 at once. Otherwise it reads the aggregate "cpu" line of
     * /proc/stat twice, 360 ms apart, and divides the change in busy ticks by the change in all
     * ticks.
     */
    static float readCpuUsage() {
        RandomAccessFile reader = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return 0;
            }
            reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();

            // The "cpu" line has two spaces after its label, so the split leaves an empty token at
            // index 1. Index 2 is then user, 3 nice, 4 system, 5 idle, 6 iowait, 7 irq and 8
            // softirq.
            String[] toks = load.split(" ");

            long idle1 = Long.parseLong(toks[5]);
            long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            // Blocks the calling thread so that the second sample covers a measurable interval.
            SystemClock.sleep(360);

            // Rewinds the file so the second readLine returns the aggregate line again.
            reader.seek(0);
            load = reader.readLine();

            toks = load.split(" ");

            long idle2 = Long.parseLong(toks[5]);
            long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            // Example: busy ticks go from 1000 to 1090 and idle ticks from 4000 to 4270, giving 90
            // / (5360 - 5000) = 0.25.
            return (float) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));

        } catch (IOException e) {
            Log.e(TAG, "Can't get CPU load", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.e(TAG, "failed to close file ", e);
                }
            }
        }

        return 0;
    }

    /**
     * Returns three load averages. On O and later it parses the output of the uptime command;
     * before that it reads the first three fields of /proc/loadavg. The array is filled in place,
     * so a failure partway through leaves the earlier entries set and the rest at 0.0.
     */
    static double[] readCpuLoadAverage() {
        BufferedReader reader = null;
        Process process = null;
        double netData[] = {0.0, 0.0, 0.0};
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                process = Runtime.getRuntime().exec("uptime");
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String load = reader.readLine();
                if (load == null)
                    return netData;
                // Takes the text starting two characters after the last ':' and splits on commas.
                // "load average: 0.52, 0.48, 0.40" gives "0.52", " 0.48" and " 0.40"; parseDouble
                // trims the leading spaces.
                String[] loadString = load.substring(load.lastIndexOf(':') + 2).split(",");
                netData[0] = Double.parseDouble(loadString[0]);
                netData[1] = Double.parseDouble(loadString[1]);
                netData[2] = Double.parseDouble(loadString[2]);
            } else {
                reader = new BufferedReader(new FileReader("/proc/loadavg"));
                String load[] = reader.readLine().split(" ");
                netData[0] = Double.parseDouble(load[0]);
                netData[1] = Double.parseDouble(load[1]);
                netData[2] = Double.parseDouble(load[2]);
            }

            return netData;
        } catch (Exception e) {
            Log.e(TAG, "Can't get CPU load average (1/5/10 min)", e);
        } finally {
            // Closes the reader and destroys any spawned process on every path, including the
            // early return when uptime prints nothing.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {
                Log.e(TAG, "failed to close file ", e);
            }
        }

        return netData;
    }

    /**
     * The two branches measure different things. On O and later it is the idle figure from the
     * first line of one top run that contains "%idle". Before O it is the cumulative idle tick
     * count from /proc/stat. It returns 0 if no matching line appears or reading fails.
     */
    static long readCpuIdle() {
        BufferedReader reader = null;
        Process process = null;
        try {
            long idleTime;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                process = Runtime.getRuntime().exec("top -n 1");
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains("%idle")) {
                        // For a line such as "800%cpu 5%user 0%nice 10%sys 785%idle", splitting on
                        // '%' puts "sys 785" at index 4, and removing non-digits gives 785.
                        String values[] = line.split("%");
                        idleTime = Long.parseLong(values[4].replaceAll("[^0-9]", ""));
                        return idleTime;
                    }
                }
            } else {
                reader = new BufferedReader(new FileReader("/proc/stat"));
                String load = reader.readLine();
                // Index 5 of the aggregate /proc/stat line is the idle field, for the same
                // double-space reason as in readCpuUsage.
                idleTime = Long.parseLong(load.split(" ")[5]);
                return idleTime;
            }

        } catch (IOException e) {
            Log.e(TAG, "Can't get CPU idle", e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {
                Log.e(TAG, "failed to close file ", e);
            }
        }
        return 0;
    }

    /**
     * The wifi fields receive the device-wide totals from TrafficStats, and the wwan fields
     * receive the mobile-only counters. Multicast counts are set to 0 because TrafficStats offers
     * none.
     */
    static NetStat getNetStat() {
        NetStat netStat = new NetStat();
        netStat.wifiUnicastPacketsTx = TrafficStats.getTotalTxPackets();
        netStat.wifiMulticastPacketsTx = 0;
        netStat.wifiBytesTx = TrafficStats.getTotalTxBytes();
        netStat.wifiUnicastPacketsRx = TrafficStats.getTotalRxPackets();
        netStat.wifiMulticastPacketsRx = 0;
        netStat.wifiBytesRx = TrafficStats.getTotalRxBytes();
        netStat.wwanUnicastPacketsTx = TrafficStats.getMobileTxPackets();
        netStat.wwanMulticastPacketsTx = 0;
        netStat.wwanBytesTx = TrafficStats.getMobileTxBytes();
        netStat.wwanUnicastPacketsRx = TrafficStats.getMobileRxPackets();
        netStat.wwanMulticastPacketsRx = 0;
        netStat.wwanBytesRx = TrafficStats.getMobileRxBytes();

        return netStat;
    }

    /**
     * Returns the newer last-known fix of the GPS and network providers. If only one exists it is
     * returned, and if neither exists the result is null. When the fix times are equal the network
     * fix wins.
     */
    static Location getBestLastKnownLocation(Context context) {
        Location bestLocation = null;

        LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location gpsLocation = getLocationByProvider(locManager, LocationManager.GPS_PROVIDER);
        Location networkLocation = getLocationByProvider(locManager, LocationManager.NETWORK_PROVIDER);

        if (null == gpsLocation) {
            Log.d(TAG, "No GPS Location available");
            return networkLocation;
        }

        if (null == networkLocation) {
            Log.d(TAG, "No Network Location available");
            return gpsLocation;
        }

        if (gpsLocation.getTime() > networkLocation.getTime()) {
            bestLocation = gpsLocation;
            Log.d(TAG, "Both are old, returning gps(newer)");
        } else {
            bestLocation = networkLocation;
            Log.d(TAG, "Both are old, returning network(newer)");
        }

        return bestLocation;
    }

    /**
     * Gives null when the provider is disabled, when location permission is missing
     * (SecurityException) or when the provider name is unknown (IllegalArgumentException).
     */
    private static Location getLocationByProvider(LocationManager locationManager, String provider) {
        Location location = null;
        try {
            if (locationManager.isProviderEnabled(provider)) {
                location = locationManager.getLastKnownLocation(provider);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Cannot access Provider " + provider, e);
        }

        return location;
    }

    static boolean isLocalFile(String url) {
        // Compares only the leading characters of the lowercased URL, not a parsed scheme, so any
        // string that begins with "file" or "android.resource" counts as local.
        return !TextUtils.isEmpty(url) && ((url.toLowerCase(Locale.US).startsWith("file") || url.toLowerCase(Locale.US).startsWith("android.resource")));
    }

    /**
     * Adds the string as 32-bit big-endian words of four chars each to a start value of
     * 0xFFFFFFFF, zero-padding the last word, then returns the two's complement of the sum. "AB"
     * gives 0xFFFFFFFF + 0x41420000 = 0x4141FFFF, and negating yields 0xBEBE0001. Empty input
     * returns 0xFFFFFFFF without negation.
     */
    static long calculateLRC(String inputString) {
        long lrc = 0x0ffffffff;

        if (TextUtils.isEmpty(inputString)) {
            return lrc;
        }

        long charValue;
        long charValue1;
        long charValue2;
        long charValue3;

        // Rounds the length so the loop also visits a final partial word: a length of 5 gives a
        // bound of 5, so j takes 0 and 4.
        int i = inputString.length() / 4 * 4 + (inputString.length() % 4 > 0 ? 1 : 0);
        for (int j = 0; j < i; j += 4) {
            charValue = j < inputString.length() ? inputString.charAt(j) : 0;
            charValue1 = (j + 1) < inputString.length() ? inputString.charAt(j + 1) : 0;
            charValue2 = (j + 2) < inputString.length() ? inputString.charAt(j + 2) : 0;
            charValue3 = (j + 3) < inputString.length() ? inputString.charAt(j + 3) : 0;
            lrc += charValue << 24 | charValue1 << 16 | charValue2 << 8 | charValue3;
            lrc &= 0xffffffffL;
        }
        lrc = (~lrc + 1) & 0xffffffffL;

        return lrc;
    }

    @SuppressWarnings("deprecation")
    private static Integer getConnectionSystemTypeLegacy(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns the legacy ConnectivityManager type of the active network, or null when there is
        // no service or no active network.
        return cm != null && cm.getActiveNetworkInfo() != null ? cm.getActiveNetworkInfo().getType() : null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static Integer getConnectionSystemTypeV23(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (null != networkCapabilities) {
            // Returns the first transport in Heartbeat.ConnectionTypeV23 order that the active
            // network has, so the order of that array sets the priority when a network has several
            // transports.
            for (int i = 0; i < Heartbeat.ConnectionTypeV23.length; ++i) {
                if (networkCapabilities.hasTransport(Heartbeat.ConnectionTypeV23[i])) {
                    return Heartbeat.ConnectionTypeV23[i];
                }
            }
        }

        return null;
    }

    static Integer getConnectionSystemType(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? getConnectionSystemTypeLegacy(context) : getConnectionSystemTypeV23(context);
    }

    @SuppressWarnings("deprecation")
    static Integer getConnectionSubType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Subtype of the active legacy NetworkInfo, or null when no network is active.
        return cm != null && cm.getActiveNetworkInfo() != null ? cm.getActiveNetworkInfo().getSubtype() : null;
    }

    static boolean isBluetoothEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Devices without a Bluetooth adapter report false.
        return adapter != null ? adapter.isEnabled() : false;
    }

    /**
     * Returns the RSSI of the current Wi-Fi connection in dBm.
     */
    static int getWiFiRssi(Context context) {
        // Reads the RSSI of the current connection info without first checking that Wi-Fi is
        // connected.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        return wifiInfo.getRssi();
    }

    static void subscribeMobileSignalStrength(Context context, PhoneStateListener listener) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The listener receives signal-strength callbacks until the same instance is passed to
        // unsubscribeMobileSignalStrength.
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    static void unsubscribeMobileSignalStrength(Context context, PhoneStateListener listener) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE stops every event for this listener, not only signal strength.
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
    }

    @SuppressWarnings("deprecation")
    private static boolean isWiFiLegacy(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Requires a connected network, whereas isWiFiV23 checks only the transport of the active
        // network.
        return networkInfo != null && networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean isWiFiV23(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    static boolean isWiFi(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? isWiFiLegacy(c) : isWiFiV23(c);
    }

    @SuppressWarnings("deprecation")
    private static boolean isOnlineLegacy(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting already counts as online.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean isOnlineV21() {
        // From LOLLIPOP on, the answer comes from the MonitorAgent singleton, and the Context is
        // not used.
        return MonitorAgent.getInstance().isNetworkAvailable();
    }

    static boolean isOnline(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? isOnlineLegacy(c) : isOnlineV21();
    }

    static boolean isIpAddress(final String value) {
        if (null == value || 0 >= value.length()) {
            return false;
        }

        // The pattern is compiled again on every call.
        final Pattern pattern = Pattern.compile(IP_ADDRESS_PATTERN);
        final Matcher matcher = pattern.matcher(value);
        return matcher.matches();
    }

    static String urlEncode(String url) throws UnsupportedEncodingException {
        if (TextUtils.isEmpty(url)) {
            return url;
        }

        // Form-encodes as UTF-8, then replaces '+' (an encoded space) with %20 and also escapes
        // '-', '_', '.' and '*', which URLEncoder leaves as they are. "a b.c" becomes "a%20b%2Ec".
        // Null or empty input is returned unchanged.
        return URLEncoder.encode(url, "UTF-8")
                .replaceAll("\\+", "%20")
                .replaceAll("-", "%2D")
                .replaceAll("_", "%5F")
                .replaceAll("\\.", "%2E")
                .replaceAll("\\*", "%2A");
    }

    static long millisecondsToSeconds(long milliseconds) {
        // Rounds half up: 1500 gives 2, 1499 gives 1 and -1500 gives -1.
        return Math.round(milliseconds / (double) MILLISECONDS_IN_SECOND);
    }

    static long getNetMaskLongSum(long longValueNetMask) {
        long netMaskLongSum = 0;
        // Count the set bits
        for (; 0 < longValueNetMask; longValueNetMask &= longValueNetMask - 1, ++netMaskLongSum)
            ;

        return netMaskLongSum;
    }

    static long toUnsignedInteger(final long value) {
        // Values below 0 or above MAX_UINT32 are replaced by MAX_UINT32, so -1 becomes 4294967294.
        return value >= 0 && value <= MAX_UINT32 ? value : MAX_UINT32;
    }

    /**
     * Chooses whether versionToLong shifts the third version part by 8 bits (APPLICATION) or
     * leaves it unshifted (CONFIGURATION).
     */
    private enum LongEncoding {
        CONFIGURATION,
        APPLICATION
    }

}

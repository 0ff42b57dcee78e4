/*
 * Gathers device telemetry (uptime and addressing, network type and signal strength, volume,
 * headset and battery, CPU load, memory, traffic counters and location), packs each reading into a
 * long array and queues it on the shared EventQueue as a SendEvent built by EventsFactory. Every
 * event carries the register block from getRegisters, which comes from the attached Stream or is a
 * fixed idle default when there is none. Some readings finish inside listener callbacks, so their
 * events may be queued after the method that started them has returned. Network statistics and
 * device status keep the previous reading in fields and compare against it, so each instance
 * tracks one series of calls.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

final class Heartbeat {

    private final static String TAG = "Heartbeat";

    /**
     * Offset added to negative fixed-point coordinates in locationUpdate: 360 degrees scaled by
     * 10^7, the same factor used to encode latitude and longitude.
     */
    private static final long MAX_LATITUDE =  360 * (long) 10000000;
    private static final long MAX_LONGITUDE = 360 * (long) 10000000;

    private Context context;
    /**
     * Stays null when the instance is built from a Configuration alone; getRegisters then falls
     * back to default registers.
     */
    private Stream stream = null;
    private Configuration configuration;

    public static int []ConnectionTypeV23 = {0, 1, 2, 3, 4, 5, 6};
    
    /**
     * Network type ids that serve as system ids for the SCDMA, GSM and WLAN entries of SignalType.
     */
    public final static int NETWORK_TYPE_GSM = 16;
    public final static int NETWORK_TYPE_TD_SCDMA = 17;
    public final static int NETWORK_TYPE_IWLAN = 18;

    /**
     * Counters from the previous networkStatsUpdate call, used as the baseline for deltas; null
     * until the first call.
     */
    private NetStat lastNetStat;
    /**
     * Previous device status readings; -1 means no reading has been taken yet.
     */
    private int lastHeadsetPluggedStatus = -1;
    private int lastBatteryLevel = -1;
    private int lastVolumeLevel = -1;

    /**
     * Maps a telephony network subtype (systemId) to the code reported as the signal type (appId).
     * Entries built with one argument keep systemId at Integer.MAX_VALUE, so subtype lookups do
     * not land on WIFI or WWAN; those two are only read directly through getAppId.
     */
    private enum SignalType {
        UNKNOWN (0, -1),
        WIFI (0),
        WWAN (1),
        CDMA (TelephonyManager.NETWORK_TYPE_CDMA, 2),//4;
        SCDMA (NETWORK_TYPE_TD_SCDMA, 2),//17;
        EDGE (TelephonyManager.NETWORK_TYPE_EDGE, 3),//2;
        GPRS (TelephonyManager.NETWORK_TYPE_GPRS, 4),//1;
        LTE (TelephonyManager.NETWORK_TYPE_LTE, 5),//13;
        HSDPA (TelephonyManager.NETWORK_TYPE_HSDPA, 6),//8;
        HSUPA (TelephonyManager.NETWORK_TYPE_HSUPA, 7),//9;
        HRPD (TelephonyManager.NETWORK_TYPE_EHRPD, 8),//14
        UMTS (TelephonyManager.NETWORK_TYPE_UMTS,9),//3
        EVD_0 (TelephonyManager.NETWORK_TYPE_EVDO_0, 10),//5
        EVD_A (TelephonyManager.NETWORK_TYPE_EVDO_A, 11),//6
        EVD_B (TelephonyManager.NETWORK_TYPE_EVDO_B, 12),//12
        RTT (TelephonyManager.NETWORK_TYPE_1xRTT, 13),//7
        HSPA (TelephonyManager.NETWORK_TYPE_HSPA, 14),//10
        HSPAP (TelephonyManager.NETWORK_TYPE_HSPAP, 15),//15
        IDEN (TelephonyManager.NETWORK_TYPE_IDEN, 16),//11
        GSM (NETWORK_TYPE_GSM, 18),//16
        WLAN (NETWORK_TYPE_IWLAN,19);//18

        /**
         * Default for entries built with the one-argument constructor; the two-argument
         * constructor overwrites it after delegating.
         */
        private int systemId = Integer.MAX_VALUE;
        private final int appId;

        SignalType(int value) {
            this.appId = value;
        }

        SignalType(int systemId, int appId) {
            this(appId);
            this.systemId = systemId;
        }

        public int getAppId() {
            return appId;
        }

        /**
         * Linear scan in declaration order that returns the first entry whose systemId matches, or
         * UNKNOWN's -1 when none does. For example, TelephonyManager.NETWORK_TYPE_LTE gives 5,
         * while an unlisted subtype gives -1.
         */
        public static int getSignalTypeId(final int systemId) {
            SignalType current = SignalType.UNKNOWN;
            for (final SignalType signalType : SignalType.values()) {
                if (signalType.systemId == systemId) {
                    current = signalType;
                    break;
                }
            }
            return current.getAppId();
        }

    }

    /**
     * Maps a connectivity type id to the reported connection code; OTHER holds the fallback for
     * ids that are not listed.
     */
    private enum ConnectionType {
        WIFI(1, 1000),// 1 - 1000
        WIMAX(6, 1001), // 6 - 1001
        BLUETOOTH(7, 1002), // 7 - 1002
        ETHERNET(9, 1003), // 9 - 1003
        MOBILE(0, 1004), // 0 - 1004
        OTHER(-1, 1005); // -1 - 1005

        private final int systemId;
        private final int appId;

        ConnectionType(int system_id, int app_id) {
            this.systemId = system_id;
            this.appId = app_id;
        }

        public int getAppId() {
            return appId;
        }

        /**
         * Same first-match scan as SignalType: a system id of 1 gives 1000, 0 gives 1004, and any
         * unlisted id falls back to 1005.
         */
        public static int getConnectionTypeId(final int systemId) {
            ConnectionType current = ConnectionType.OTHER;
            for (final ConnectionType connectionType : ConnectionType.values()) {
                if (connectionType.systemId == systemId) {
                    current = connectionType;
                    break;
                }
            }
            return current.getAppId();
        }

    }

    /**
     * Without a Stream, every event from this instance uses the default registers from
     * getRegisters.
     */
    public Heartbeat(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    /**
     * The configuration is read from the stream, so the stream must be non-null here.
     */
    public Heartbeat(Context context, Stream stream) {
        this.context = context;
        this.stream = stream;
        this.configuration = stream.configuration;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * With dynamic set, queues event 82 carrying uptime, IP address, net mask and mask bit count,
     * then a forced device status event and a network info event. Otherwise it queues only event
     * 70 with no application data. The addressing values are read in both branches, although only
     * the dynamic branch sends them.
     */
    void heartbeatUpdate(Context context, boolean dynamic) {

        MonitorLog.info(context, configuration, "start heartbeat");

        // Integer division truncates, so a reading of 90500 becomes 90 before it is sent as the
        // uptime field.
        long uptimeSec = MonitorUtils.getDeviceUptime() / 1000;
        String ipAddressString = (configuration.is("ip_address_active") ? MonitorUtils.getIpAddress() : "0.0.0.0");
        long ipAddress = MonitorUtils.ipAddressToLong(ipAddressString);
        String netMaskString = MonitorUtils.getNetMask(context);
        long netMaskLong = MonitorUtils.ipAddressToLong(netMaskString);
        long netMaskBits = MonitorUtils.getNetMaskLongSum(netMaskLong);

        if (dynamic) {
            long[] appData = new long[] {
                    uptimeSec, // application.data0_device_uptime_sec
                    ipAddress, // application.data1_ip_address
                    netMaskLong, // application.data2_net_mask
                    netMaskBits}; // application.data3_bits_count
            SendEvent event = EventsFactory.create(context,
                    configuration,
                    82,
                    System.currentTimeMillis(),
                    appData,
                    getRegisters());
            EventQueue.getInstance().add(event);
            // Passing true forces the device status event even if nothing has changed since the
            // last reading.
            addDeviceStatusEvent(context, true);
            addNetworkInfoEvent(context);
        } else {
            SendEvent event = EventsFactory.create(context,
                    configuration,
                    70,
                    System.currentTimeMillis(),
                    null,
                    getRegisters());
            EventQueue.getInstance().add(event);
        }
    }
    
    /**
     * Queues event 418 with the connection type, the absolute signal level and a signal type code.
     * Nothing is sent when the connection type is unavailable.
     */
    void addNetworkInfoEvent(final Context context) {
        Integer connectionSystemType = MonitorUtils.getConnectionSystemType(context);
        if (connectionSystemType != null) {
            // Below API 23 the raw type is translated through ConnectionType, so 1 becomes 1000;
            // from API 23 on, the raw value is sent unchanged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                connectionSystemType = ConnectionType.getConnectionTypeId(connectionSystemType);
            }
            if (MonitorUtils.isWiFi(context)) {
                // Sent as an absolute value, so an RSSI of -65 is reported as 65.
                int level = MonitorUtils.getWiFiRssi(context);
                SendEvent event = EventsFactory.create(context,
                        configuration,
                        418,
                        System.currentTimeMillis(),
                        new long[]{
                                connectionSystemType, // application.data0_network_type
                                Math.abs(level), // application.data1_signal_strength
                                SignalType.WIFI.getAppId()}, // application.data2_wifi_signal_type
                        getRegisters());
                EventQueue.getInstance().add(event);
            } else {
                // Copied into an effectively final local because the anonymous listener below
                // captures it.
                final int finalConnectionSystemType = connectionSystemType;
                // Mobile signal strength arrives only through this callback, so the cellular event
                // is queued later, once the first reading comes in.
                MonitorUtils.subscribeMobileSignalStrength(context, new PhoneStateListener() {
                    boolean isListenerActive = true;

                    @Override
                    public void onSignalStrengthsChanged(final SignalStrength signalStrength) {
                        super.onSignalStrengthsChanged(signalStrength);
                        // The flag lets only the first callback produce an event, even if more
                        // readings arrive before the unsubscribe takes effect.
                        if (isListenerActive) {
                            isListenerActive = false;
                            int appDataForType = SignalType.UNKNOWN.getAppId();
                            final Integer connectionSubType = MonitorUtils.getConnectionSubType(context);
                            if (connectionSubType != null) {
                                appDataForType = SignalType.getSignalTypeId(connectionSubType);
                            }
                            int level;
                            if (signalStrength.isGsm()) {
                                // GSM strength arrives as an ASU value in which 99 means unknown.
                                // Other values convert to dBm as 2 * asu - 113: 20 gives -73,
                                // which is sent as 73. A reading of 99 is passed through as 99.
                                level = signalStrength.getGsmSignalStrength() != 99 ? signalStrength.getGsmSignalStrength() * 2 - 113 : signalStrength.getGsmSignalStrength();
                            } else {
                                // Non-GSM readings use the CDMA dBm value directly and are also
                                // sent as an absolute value.
                                level = signalStrength.getCdmaDbm();
                            }
                            EventQueue.getInstance().add(EventsFactory.create(context,
                                configuration,
                                418,
                                System.currentTimeMillis(),
                                new long[]{
                                        finalConnectionSystemType,// application.data0_network_type
                                        Math.abs(level), // application.data1_signal_strength
                                        appDataForType}, // application.data2_wifi_signal_type
                                getRegisters()));
                        }
                        // Runs on every callback, including those after the flag was cleared, so
                        // the listener detaches after its first reading.
                        MonitorUtils.unsubscribeMobileSignalStrength(context, this); 
                    }
                });
            }
        }
    }

    /**
     * Chains two callbacks, first the Bluetooth headset state and then the volume level, and
     * builds the status inside the innermost one, so event 419 is queued only after both have
     * answered.
     */
    void addDeviceStatusEvent(final Context context, final boolean dynamic) {
        HeadsetUtils.isHeadsetBluetoothOn(context, new HeadsetUtils.OnChangeHeadsetStatusListener() {
            @Override
            public void onStatusChanged(final boolean withBluetooth) {
                VolumeUtils.getCurrentVolumeLevel(context, new VolumeUtils.OnChangeVolumeLevelListener2() {
                    @Override
                    public void onLevelChanged(int level, boolean ready) {
                        int headsetStatus;
                        // The headset counts as plugged when a wired headset is detected, or when
                        // Bluetooth reports a headset and the volume callback passes ready.
                        if (HeadsetUtils.isHeadsetOn(context) || (withBluetooth && ready)) {
                            headsetStatus = 1;
                        } else {
                            headsetStatus = 0;
                        }

                        int batteryLevel = BatteryUtils.getCurrentBatteryLevel(context); // application.data2_battery_level

                        // Any field still at -1 means there was no earlier reading, so the first
                        // call always sends.
                        boolean initialState = (lastHeadsetPluggedStatus == -1) || (lastBatteryLevel == -1) || (lastVolumeLevel == -1);
                        boolean stateChanged = (lastHeadsetPluggedStatus != headsetStatus) || (lastBatteryLevel != batteryLevel) || (lastVolumeLevel != level);

                        // send event if caller forced, on the initial state or if state changed
                        if (dynamic || initialState || stateChanged) {
                            // Integer division truncates the volume figure: level 9 gives 60, and
                            // level 7 gives 46 (700 / 15 = 46.67).
                            SendEvent event = EventsFactory.create(context,
                                    configuration,
                                    419,
                                    System.currentTimeMillis(),
                                    new long[]{
                                            100 * level / 15, // application.data0_volume_level
                                            headsetStatus, // application.data1_headset_status
                                            batteryLevel}, // application.data2_battery_level
                                    getRegisters());
                            EventQueue.getInstance().add(event);
                        }

                        // Stored whether or not an event was sent, so the next call compares
                        // against this reading.
                        lastHeadsetPluggedStatus = headsetStatus;
                        lastBatteryLevel = batteryLevel;
                        lastVolumeLevel = level;

                    }
                });
            }
        });
    }

    /**
     * Reads the three load averages and the idle figure, scales each by 100 into integers and
     * queues them as event 80.
     */
    void cpuLoadUpdate(Context context) {
        // Must hold at least three values, because indexes 0 to 2 are read below.
        double[] ll = MonitorUtils.readCpuLoadAverage();
        // Scaling by 100 and truncating keeps two decimals: 1.237 becomes 123.
        long load1m = (long) (ll[0] * 100); // application.data0_load_avg_1m
        long load5m = (long) (ll[1] * 100); // application.data1_load_avg_5m
        long load10m = (long) (ll[2] * 100); // application.data2_load_avg_10m
        long cpuIdleTime = MonitorUtils.readCpuIdle() * 100; // application.data3_cpu_idle_pct

        // The idle value is logged after the scaled figure is divided back by 100.
        MonitorLog.info(context, configuration, "Cpu load", new String[] {"load_avg(1m)=" + ll[0],
                                                                          "load_avg(5m)=" + ll[1],
                                                                          "load_avg(10m)=" + ll[2],
                                                                          "idle=" + (cpuIdleTime / 100)});

        long[] appData = new long[] {
                load1m,
                load5m,
                load10m,
                cpuIdleTime
        };
        SendEvent event = EventsFactory.create(context,
                configuration,
                80,
                System.currentTimeMillis(),
                appData,
                getRegisters());
        EventQueue.getInstance().add(event);
    }

    /**
     * Queues event 116 with the used and free memory values, in that order.
     */
    void memoryUsageUpdate(Context context) {
        long used = MonitorUtils.getUsedMemory(context);
        long free = MonitorUtils.getFreeMemory(context);

        MonitorLog.info(context, configuration, "Memory usage", new String[] {"used=" + used,
                "free=" + free});

        long[] appData = new long[] {
                used,
                free
        };
        SendEvent event = EventsFactory.create(context,
                configuration,
                116,
                System.currentTimeMillis(),
                appData,
                getRegisters());
        EventQueue.getInstance().add(event);
    }

    /**
     * The first call only stores a baseline and sends nothing. Each later call sends the counter
     * change since the previous call as transmit event 194 and receive event 190, then replaces
     * the baseline.
     */
    void networkStatsUpdate(Context context) {
        if (lastNetStat != null) {
            NetStat currentNetStat = MonitorUtils.getNetStat();
            // Each total sums the Wi-Fi and WWAN deltas: 120 more Wi-Fi packets and 30 more WWAN
            // packets give 150.
            long packetsTx = (currentNetStat.wifiUnicastPacketsTx - lastNetStat.wifiUnicastPacketsTx) +
                             (currentNetStat.wwanUnicastPacketsTx - lastNetStat.wwanUnicastPacketsTx);
            long bytesTx = (currentNetStat.wifiBytesTx - lastNetStat.wifiBytesTx) +
                           (currentNetStat.wwanBytesTx - lastNetStat.wwanBytesTx);
            // The third data slot is sent as 0.
            SendEvent event = EventsFactory.create(context,
                    configuration,
                    194,
                    System.currentTimeMillis(),
                    new long[]{packetsTx, bytesTx, 0},
                    getRegisters());
            EventQueue.getInstance().add(event);
            
            long packetsRx = (currentNetStat.wifiUnicastPacketsRx - lastNetStat.wifiUnicastPacketsRx) +
                             (currentNetStat.wwanUnicastPacketsRx - lastNetStat.wwanUnicastPacketsRx);
            long bytesRx = (currentNetStat.wifiBytesRx - lastNetStat.wifiBytesRx) +
                           (currentNetStat.wwanBytesRx - lastNetStat.wwanBytesRx);
            long multicastPackets = (currentNetStat.wifiMulticastPacketsRx - lastNetStat.wifiMulticastPacketsRx) +
                                    (currentNetStat.wwanMulticastPacketsRx - lastNetStat.wwanMulticastPacketsRx);
            // Same layout as the transmit event, with multicast packets added as the fourth value.
            event = EventsFactory.create(context,
                    configuration,
                    190,
                    System.currentTimeMillis(),
                    new long[]{packetsRx, bytesRx, 0, multicastPackets},
                    getRegisters());
            EventQueue.getInstance().add(event);

            MonitorLog.info(context, configuration, "Network statistics", new String[] {"packets(tx)=" + packetsTx,
                                                                                        "bytes(tx)=" + bytesTx,
                                                                                        "packets(rx)=" + packetsRx,
                                                                                        "bytes(rx)=" + bytesRx});

            // Replacing the baseline after sending makes the next call report only traffic from
            // this point on.
            lastNetStat = currentNetStat;
        } else {
            lastNetStat = MonitorUtils.getNetStat();
        }
    }

    /**
     * Encodes the best last known location as fixed-point integers and queues event 90. It logs
     * "unavailable" when there is no fix or when either coordinate is exactly 0.
     */
    void locationUpdate(final Context context) {
        Location location = MonitorUtils.getBestLastKnownLocation(context);
        // Both coordinates must be non-zero, so a fix lying exactly on the equator or the prime
        // meridian is also treated as unavailable.
        if (location != null &&
                Double.compare(0, location.getLatitude()) != 0 && Double.compare(0, location.getLongitude()) != 0) {
            // Degrees are scaled by 10^7 and truncated, and negative values are shifted up so that
            // only non-negative numbers are sent: -33.5 becomes -335000000, then 3265000000.
            long latitude = (long) (location.getLatitude() * 10000000); // application.data0_latitude
            if (latitude < 0) {
                latitude += MAX_LATITUDE;
            }
            // Same encoding: 151.2 becomes 1512000000, and -0.1 becomes -1000000 + 3600000000 =
            // 3599000000.
            long longitude = (long) (location.getLongitude() * 10000000); // application.data1_longitude
            if (longitude < 0) {
                longitude += MAX_LONGITUDE;
            }

            // Speed and bearing keep one decimal: a speed of 12.34 gives 123, and a bearing of
            // 271.5 gives 2715.
            long speed = (long) (location.getSpeed() * 10); // application.data2_speed
            long bearing = (long) (location.getBearing() * 10); // application.data3_bearing
            MonitorLog.info(context, configuration, "Location", new String[] {"lat=" + location.getLatitude(),
                                                                              "lon=" + location.getLongitude(),
                                                                              "speed=" + location.getSpeed(),
                                                                              "bearing=" + location.getBearing()});

            long[] appData = new long[] {
                    latitude,
                    longitude,
                    speed,
                    bearing
            };
            SendEvent event = EventsFactory.create(context,
                    configuration,
                    90,
                    System.currentTimeMillis(),
                    appData,
                    getRegisters());
            EventQueue.getInstance().add(event);
        } else {
            MonitorLog.info(context, configuration, "Location", new String[] {"unavailable"});
        }
    }

    /**
     * Uses the stream's registers when a stream is attached; otherwise it returns a default block
     * of -1 values with the IDLE media type in the third slot.
     */
    private long[] getRegisters() {
        return stream != null ? stream.getRegisters() :
                new long[] {-1, -1, Monitor.MediaType.IDLE.getValue(), -1};
    }

}

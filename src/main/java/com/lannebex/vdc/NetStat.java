package com.lannebex.vdc;

/**
 * Traffic counters read by MonitorUtils.getNetStat; Heartbeat reports the difference between two
 * readings.
 */
final class NetStat {
    long wifiUnicastPacketsTx;
    long wifiMulticastPacketsTx;
    long wifiBytesTx;
    long wifiUnicastPacketsRx;
    long wifiMulticastPacketsRx;
    long wifiBytesRx;
    long wwanUnicastPacketsTx;
    long wwanMulticastPacketsTx;
    long wwanBytesTx;
    long wwanUnicastPacketsRx;
    long wwanMulticastPacketsRx;
    long wwanBytesRx;
}

package com.lannebex.vdc;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * One numeric monitoring event as EventsFactory builds it, DatabaseManager caches it and
 * EventNetworkService posts it: id, flags (severity), time, data d0..d3 and registers r0..r3.
 */
final class SendEvent {

    /**
     * Category of an event. Its name selects the configuration keys of the category, for example
     * "session" for session_active and session_severity.
     */
    enum FilterFlag {
        NONE("none"),
        APP("app"),
        HEARTBEAT("heartbeat"),
        LOCATION("location"),
        MEMORY("memory"),
        SESSION("session"),
        QOS("qos"),
        DATA("data"),
        NETWORK("network"),
        CPU("cpu"),
        DIRECT("direct"),
        IP_ADDRESS("ip_address"),
        MAC_ADDRESS("mac_address");

        private final String name;

        FilterFlag(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    final Context c;
    final Configuration configuration;

    private String name;
    private long timestamp;
    private final Map<String, String> properties;
    private long eventId;
    private long flags;
    private long flagsAddition;
    private long dt;
    private long dms;
    private long d0;
    private long d1;
    private long d2;
    private long d3;
    private long r0;
    private long r1;
    private long r2;
    private long r3;
    private long dlt;
    private long sq;
    private long md;
    private String filterFlag;
    private boolean assetised;

    SendEvent(Context c, Configuration configuration) {
        this.c = c;
        this.configuration = configuration;
        this.properties = new HashMap<>();
    }

    /**
     * Rebuilds a cached event; the argument order follows the columns DatabaseManager reads.
     */
    SendEvent(Context c, Configuration configuration, String name, long timestamp,
              Map<String, String> properties, long eventId, long flags, long flagsAddition,
              long dt, long dms, long d0, long d1, long d2, long d3,
              long r0, long r1, long r2, long r3, long dlt, long sq, long md) {
        this.c = c;
        this.configuration = configuration;
        this.name = name;
        this.timestamp = timestamp;
        this.properties = properties != null ? properties : new HashMap<String, String>();
        this.eventId = eventId;
        this.flags = flags;
        this.flagsAddition = flagsAddition;
        this.dt = dt;
        this.dms = dms;
        this.d0 = d0;
        this.d1 = d1;
        this.d2 = d2;
        this.d3 = d3;
        this.r0 = r0;
        this.r1 = r1;
        this.r2 = r2;
        this.r3 = r3;
        this.dlt = dlt;
        this.sq = sq;
        this.md = md;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Map<String, String> getProperties() {
        return this.properties;
    }

    public long getEventId() {
        return this.eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public long getFlags() {
        return this.flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    /**
     * Name of the severity held in flags, for the log.
     */
    public String getFlagName() {
        for (Monitor.Severity severity : Monitor.Severity.values()) {
            if (severity.getId() == this.flags) {
                return severity.name();
            }
        }
        return Monitor.Severity.UNKNOWN.name();
    }

    public long getFlagsAddition() {
        return this.flagsAddition;
    }

    public void setFlagsAddition(long flagsAddition) {
        this.flagsAddition = flagsAddition;
    }

    public long getDt() {
        return this.dt;
    }

    public void setDt(long dt) {
        this.dt = dt;
    }

    public long getDms() {
        return this.dms;
    }

    public void setDms(long dms) {
        this.dms = dms;
    }

    public long getD0() {
        return this.d0;
    }

    public void setD0(long d0) {
        this.d0 = d0;
    }

    public long getD1() {
        return this.d1;
    }

    public void setD1(long d1) {
        this.d1 = d1;
    }

    public long getD2() {
        return this.d2;
    }

    public void setD2(long d2) {
        this.d2 = d2;
    }

    public long getD3() {
        return this.d3;
    }

    public void setD3(long d3) {
        this.d3 = d3;
    }

    public long getR0() {
        return this.r0;
    }

    public void setR0(long r0) {
        this.r0 = r0;
    }

    public long getR1() {
        return this.r1;
    }

    public void setR1(long r1) {
        this.r1 = r1;
    }

    public long getR2() {
        return this.r2;
    }

    public void setR2(long r2) {
        this.r2 = r2;
    }

    public long getR3() {
        return this.r3;
    }

    public void setR3(long r3) {
        this.r3 = r3;
    }

    public long getDlt() {
        return this.dlt;
    }

    public long getSq() {
        return this.sq;
    }

    public long getMd() {
        return this.md;
    }

    public String getFilterFlag() {
        return this.filterFlag;
    }

    public void setFilterFlag(String filterFlag) {
        this.filterFlag = filterFlag;
    }

    public boolean isAssetised() {
        return this.assetised;
    }

    public void setAssetised(boolean assetised) {
        this.assetised = assetised;
    }
}

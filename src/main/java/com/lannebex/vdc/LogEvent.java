/*
 * Holds one logged event: a name, timestamp, string properties and an optional result. It also has
 * a formatted header and a checked flag, which are set only through setters and start as null and
 * false.
 */
package com.lannebex.vdc;

public class LogEvent {
    private String header;
    private String name;
    private String[] properties;
    private Object result;
    private long timestamp;
    private boolean checked;

    public LogEvent(String name, long timestamp, String[] properties) {
        this(name, timestamp, properties, null);
    }

    public LogEvent(String name, long timestamp, String[] properties, Object result) {
        this.name = name;
        this.timestamp = timestamp;
        // The array is cloned so later changes by the caller don't reach this event. Null becomes
        // an empty array, so properties is never null.
        if (properties != null) {
            this.properties = properties.clone();
        } else {
            this.properties = new String[0];
        }
        this.result = result;
    }

    public String getHeader() {
        return this.header;
    }

    public void setHeader(String headerFormatted) {
        this.header = headerFormatted;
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

    public String[] getProperties() {
        if (this.properties == null) {
            this.properties = new String[0];
        }
        // Returns the internal array itself, so a caller writing into it changes this event.
        return this.properties;
    }

    public void setProperties(String[] properties) {
        if (properties != null) {
            this.properties = properties.clone();
        } else {
            this.properties = new String[0];
        }
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Object getResult() {
        return this.result;
    }

    /**
     * Unlike the constructor, which takes any Object, this setter stores only a Monitor.Status.
     */
    public void setResult(Monitor.Status result) {
        this.result = result;
    }
}

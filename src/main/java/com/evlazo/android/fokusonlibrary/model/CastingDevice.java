package com.evlazo.android.fokusonlibrary.model;

import java.util.Objects;

/**
 * A device that can be cast to. Sent to the portal with Gson, so the field names are the JSON
 * keys. Two devices are equal when all their fields are equal.
 */
public class CastingDevice {

    private String id;
    private String name;
    private String description;
    private String type;
    private String version;

    public CastingDevice(String id, String name, String description, String type, String version) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CastingDevice)) {
            return false;
        }
        CastingDevice that = (CastingDevice) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name)
                && Objects.equals(description, that.description) && Objects.equals(type, that.type)
                && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, description, type, version);
    }
}

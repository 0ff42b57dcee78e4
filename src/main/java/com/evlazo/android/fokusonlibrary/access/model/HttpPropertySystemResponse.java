package com.evlazo.android.fokusonlibrary.access.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answer of the property system server: a JSON object "properties" of property key to value,
 * e.g. {"properties": {"customer.can.overwrite.parental.lock": "true"}}.
 */
public class HttpPropertySystemResponse extends HttpBaseResponse {

    public static final String KEY_CUSTOMER_CAN_OVERWRITE_PARENTAL_LOCK = "customer.can.overwrite.parental.lock";

    private Map<String, String> properties = new LinkedHashMap<>();

    public Map<String, String> getProperties() {
        return properties;
    }

    public boolean isCustomerCanOverwriteParentalLock() {
        return properties != null && Boolean.parseBoolean(properties.get(KEY_CUSTOMER_CAN_OVERWRITE_PARENTAL_LOCK));
    }
}

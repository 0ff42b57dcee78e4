package com.evlazo.android.fokusonlibrary.model;

/**
 * Changing a value here changes every key built from it, so readers and writers must share the
 * same spelling.
 */
public class DownloadConstants {

    /**
     * DRM uuid for WIDEVINE Streams
     */
    public static final String DRM_WV_UUID = "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed";


    /**
     * Key for external memory
     */
    public final static String MEM_EXTERNAL = "external";

    /**
     * Key for total external memory
     */
    public final static String MEM_EXTERNAL_TOTAL = "externalTotal";

    /**
     * Key for internal memory
     */
    public final static String MEM_INTERNAL = "internal";

    /**
     * Key for total internal memory
     */
    public final static String MEM_INTERNAL_TOTAL = "internalTotal";
}

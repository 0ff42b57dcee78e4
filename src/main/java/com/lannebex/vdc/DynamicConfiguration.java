package com.lannebex.vdc;

public final class DynamicConfiguration {
    /**
     * Defaults to true until setLegacyVrtServerFlag changes it for the whole process.
     */
    static Boolean LEGACY_VRT_SERVER_FLAG = true;

    /**
     * Sets the legacy VRT server flag.
     *
     * @param isLegacyVrtServer whether the legacy VRT server is used
     */
    public static void setLegacyVrtServerFlag(boolean isLegacyVrtServer) {
        DynamicConfiguration.LEGACY_VRT_SERVER_FLAG = isLegacyVrtServer;
    }
}

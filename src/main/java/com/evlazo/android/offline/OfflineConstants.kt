/*
 * Holds two string constants that are reached through the companion object.
 */
package com.evlazo.android.offline

class OfflineConstants {

    companion object {
        const val INTENT_DOWNLOAD = "DOWNLOAD"
        const val INTENT_GROUPID_DOWNLOAD = "INTENT_GROUPID_DOWNLOAD"
    }
}

package com.evlazo.android.fokusonlibrary.model

import com.google.gson.annotations.Expose
import java.io.Serializable

/**
 * Reminder the portal schedules. The page sends it as JSON whose keys are the field names
 * (id, title, description, triggerDate in epoch milliseconds). requestCode -1 means "not set yet":
 * the service then generates one. It travels to the alarm receiver Java-serialised.
 */
class Notification : Serializable {

    @Expose
    var id: String? = null

    @Expose
    var title: String? = null

    @Expose
    var description: String? = null

    @Expose
    var triggerDate: Long = 0

    @Expose
    var requestCode: Int = -1

    private companion object {

        private const val serialVersionUID: Long = 1L

    }

}

package com.lannebex.vdc;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles Sending MeID and Device info (Request Identifier String) to a server URL
 */

public class DeviceStringQueue {

    /**
     * Tag and Prefix for debugging purposes
     */
    public static final String TAG = "DeviceStringQueue";

    /**
     * Parameterized queue statuses
     * Highest to Lowest = 3 to 0
     */
    public enum queue_statuses {
        STOPPED(3),
        PAUSED(2),
        PROCESSING(1),
        INITIALIZING(0);

        private final int statusCode;

        queue_statuses(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

    /**
     * instance of Request Queue
     */
    private static final DeviceStringQueue INSTANCE = new DeviceStringQueue();

    /**
     * Get instance of Device String Queue
     */
    public static DeviceStringQueue getInstance() {
        return INSTANCE;
    }

    /**
     * Declaration of Collections.
     */
    private List<String> deque = new ArrayList<String>();

    /**
     * Starts PAUSED. add_request drains only from PAUSED and sets PROCESSING while draining, so a
     * drain is not restarted while one is under way.
     */
    private queue_statuses status = queue_statuses.PAUSED;

    /**
     * Push to right Implementation of Deque <p>
     * Inserts at Rear of Deque
     *
     * @param request raw RequestString
     */
    private void pushright(String request) {
        Log.d(TAG, "Device String Queue adding at rear: " + request);
        deque.add(request);
    }

    /**
     * Implementation of Deque
     * Pops List and removes from Front of List
     */
    private String popleft() {
        if (deque.isEmpty()) {
            Log.d(TAG, "Deque underflow!! unable to remove.");
            return null;
        } else {
            String request = deque.remove(0);
            Log.d(TAG, "Device String Queue removed from front: " + request);
            return request;
        }
    }

    /**
     * Get Collection Size
     */
    private int getSize() {
        return deque.size();
    }

    /**
     * Adds request to Deque
     * Drops the oldest request when the configured limit_value is reached
     * Checks for LoginStatus
     * Processes Request Queue if all conditions are met.
     *
     * @param request   Request in plaintext string
     * @param context   App Context
     * @param connectTimeOut Configured MDS server connect timeout
     * @param configuration Configuration
     */

    public void add_request(final Context context, Configuration configuration, int connectTimeOut, String request) {

        // check limit and pop if exceeding
        if (deque.size() >= Integer.parseInt(configuration.get("limit_value"))) {
            Log.d(TAG, "Add : Request Queue IS FULL ()" + deque.size() + "/limit_value");
            Log.d(TAG, "Add : Request Removed and Dumped from Queue =[" + popleft() + "]");
        }
        // check for null requests
        if (request != null) {
            // push request at end of list
            pushright(request);
        }
        Log.d(TAG, "Add : Request Queue Size = [" + getSize() + "]");

        if (status == queue_statuses.PAUSED && MonitorAgent.getInstance().getLoginManager().isLoggedIn()) {
            status = queue_statuses.PROCESSING;
            // Each pass pops one request. A failed send is not put back, so the request is lost.
            while (deque.isEmpty() != true) {
                process_queue(context, configuration, connectTimeOut);
                Log.d(TAG, "Updated Request Queue Size = [" + getSize() + "]");
            }
            status = queue_statuses.PAUSED;
        }
    }

    /**
     * Processes Request Queue
     * Invokes popleft and send_request
     *
     * @param context   App Context
     * @param connectTimeOut Configured MDS server connect timeout
     * @param configuration Configuration
     */
    public void process_queue(final Context context, Configuration configuration, int connectTimeOut) {

        Log.d(TAG, "Start processing request queue");
        String request = popleft();
        int proc_result;

        if (request != null) {
            status = queue_statuses.PROCESSING;
            if (configuration.getMeId() != null) {
                proc_result = send_request(context, configuration, connectTimeOut, request);
                if (proc_result == 0) {
                    Log.d(TAG, "Request sent OK");
                } else {
                    Log.e(TAG, "ERROR !! - Device String Request not sent.");
                }
            }
        } else {
            Log.w(TAG, "Null request encountered !");
            status = queue_statuses.PAUSED;
            Log.d(TAG, "Processing of requestis paused");
        }

    }

    /**
     * Sends DeviceString to server URL as GET Request.
     *
     * @param request        Raw string getURL String with Parameters
     * @param context  App Context
     * @param connectTimeOut configured MDS server connect timeout
     * @return 0 on success, -1 otherwise
     */

    public int send_request(final Context context, Configuration configuration, int connectTimeOut, final String request) {

        int retval = -1;

        Log.d(TAG, "Sending Request identifier: " + request);
        NetworkUtils.Response response = NetworkUtils.doGetRequest(request, connectTimeOut, "application/x-www-form-urlencoded");
        Log.d(TAG, "HTTP answer: statusCode = " + response.code);
        switch (response.code) {
            case 200:
                MonitorLog.communications(context, configuration, "Send content successful", null);
                retval = 0;
                break;
            case -2:
                // I/O error
                Log.e(TAG, "Bad HTTP answer: Err Msg =" + response.e.getMessage());
                break;
            default:
                Log.e(TAG, "Bad HTTP answer: statusCode = " + response.code);
                break;
        }

        return retval;
    }

}

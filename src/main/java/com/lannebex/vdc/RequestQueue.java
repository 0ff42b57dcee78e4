/*
 * Defers profile, metadata and debug work until it can be carried out. Callers wrap each call's
 * arguments in a Request subclass and add it to the shared singleton queue. Later, proceed drains
 * the queue in insertion order, dispatching on the integer type tag to Profile, Stream metadata or
 * NetworkManager. clean drops pending requests without running them. The type constants serve both
 * as dispatch keys and, through getTypeName, as labels in log output.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.Map;

/**
 * Request Queue
 */
public class RequestQueue
{
    private static final String TAG = RequestQueue.class.getSimpleName();

    /**
     * Supported Requests
     */
    private static final int PROFILE_SET = 0;
    private static final int PROFILE_GET = 1;
    private static final int METADATA = 2;
    private static final int DEBUG = 3;

    /**
     * A plain LinkedList with no synchronization in this class; add appends at the tail and poll
     * takes from the head, so requests run in the order they were added.
     */
    LinkedList<Request> queue = new LinkedList<Request>();


    /**
     * Base Request object
     */
    protected static class Request {
        /**
         * Each subclass constructor fixes this to one of the four constants, which is what keeps
         * the casts in proceed matching.
         */
        final int type;
        long timestamp;

        public Request(int type) {
            this.type = type;
            // Records when the request was queued, not when it runs; the debug branch forwards
            // this enqueue time to NetworkManager.
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * Profile Set Request object
     */
    protected static class ProfileSetRequest extends Request {
        Profile profile;
        String key;
        String value;
        Monitor.ProfileSetType setType;
        Monitor.ProfileDataType dataType;
        Monitor.ProfilePrivacyType privacyType;

        public ProfileSetRequest(Profile profile, String key, String value, Monitor.ProfileSetType setType, Monitor.ProfileDataType dataType, Monitor.ProfilePrivacyType privacyType) {
            super(PROFILE_SET);
            this.profile = profile;
            this.key = key;
            this.value = value;
            this.setType = setType;
            this.dataType = dataType;
            this.privacyType = privacyType;
        }
    }

    /**
     * Profile Get Request object
     */
    protected static class ProfileGetRequest extends Request {
        Profile profile;
        String key;
        Monitor.OnProfileGetListener listener;

        public ProfileGetRequest(Profile profile, String key, Monitor.OnProfileGetListener listener) {
            super(PROFILE_GET);
            this.profile = profile;
            this.key = key;
            this.listener = listener;
        }
    }

    /**
     * Metadata Request object
     */
    protected static class MetadataRequest extends Request {
        Stream stream;
        Map<String, String> localMetadata;
        Monitor.MediaType mediaType;

        public MetadataRequest(Stream stream, Map<String, String> localMetadata, Monitor.MediaType mediaType) {
            super(METADATA);
            this.stream = stream;
            this.localMetadata = localMetadata;
            this.mediaType = mediaType;
        }

    }


    /**
     * Debug Request object
     */
    protected static class DebugRequest extends Request {
        String message;
        String deviceId;

        public DebugRequest(String aDeviceId, String aMessage) {
            super(DEBUG);
            this.deviceId = aDeviceId;
            this.message = aMessage;
        }
    }


    /**
     * Singleton
     */
    private static final class RequestQueueHolder {
        /**
         * Holder idiom: the instance is built when getInstance first touches this class, and JVM
         * class initialization guarantees it is created once.
         */
        private static final RequestQueue INSTANCE= new RequestQueue();
    }
    public static RequestQueue getInstance() {
        return RequestQueueHolder.INSTANCE;
    }

    /**
     * Requests management
     */
    void add(Request req){
        Log.d(TAG, "Request queued "+ getTypeName(req.type)+" ("+ req.timestamp +")");
        queue.add(req);
    }

    void proceed(Context context){

        if (queue.size() == 0) return;

        Request req;
        // Size is rechecked on each pass, so requests added while earlier ones are being processed
        // are drained in the same call.
        while(queue.size() > 0) {
            req = queue.poll();
            // Each request has its own try, so an exception from one is logged and the loop moves
            // on instead of abandoning the rest of the queue.
            try {
                switch (req.type) {
                    case PROFILE_SET:
                        ProfileSetRequest setRequest = (ProfileSetRequest)req;

                        Log.d(TAG, ">proceed "+getTypeName(req.type) + " ("+ req.timestamp +")");

                        // process request
                        if (setRequest.profile!=null) {
                            // A queued set with no profile is dropped without logging; null is
                            // passed as the final argument of Profile.set.
                            setRequest.profile.set(setRequest.key, setRequest.value, setRequest.setType, setRequest.dataType, setRequest.privacyType, null);
                        }
                        break;
                    case PROFILE_GET:
                        ProfileGetRequest getRequest = (ProfileGetRequest)req;

                        Log.d(TAG, ">proceed "+getTypeName(req.type) + " ("+ req.timestamp +")");

                        // process request
                        if (getRequest.profile!=null) {
                            getRequest.profile.get(getRequest.key, getRequest.listener);
                        }
                        break;

                    case METADATA:
                        MetadataRequest metaRequest = (MetadataRequest)req;

                        Log.d(TAG, ">proceed "+getTypeName(req.type) + " ("+ req.timestamp +")");

                        // process request
                        if (metaRequest.stream!=null) {
                            // Likewise skipped when the stream is null; otherwise the stored map
                            // and media type go to the stream's metadata object.
                            metaRequest.stream.metadata.updateMetadata(metaRequest.localMetadata, metaRequest.mediaType);
                        }
                        break;
                    case DEBUG:
                        DebugRequest debugRequest = (DebugRequest) req;

                        Log.d(TAG, ">proceed "+getTypeName(req.type) + " ("+ req.timestamp +")" + " - " + debugRequest.message);

                        // process request
                        Configuration policy = MonitorAgent.getInstance().getCurrentConfig();
                        if (policy.is("debug_active"))
                            NetworkManager.sendDebug(context, debugRequest.deviceId, debugRequest.message, policy, debugRequest.timestamp);

                        break;
                    // Reached only by a Request built directly with a type other than the four
                    // constants.
                    default:
                        Log.e(TAG, "Unsupported queued request");
                        break;
                }
            }   catch (Exception e) {
                Log.e(TAG, "Error while executing queued request", e);
            }
        }
    }

    /**
     * Pending requests are discarded without being executed.
     */
    void clean(){
        Log.d(TAG, "request queue cleared");
        queue.clear();
    }


    /**
     * helper
     */
    private String getTypeName(int type) {
        switch (type) {
            case PROFILE_SET:
                return "profileSet";
            case PROFILE_GET:
                return "profileGet";
            case METADATA:
                return "metadata";
            case DEBUG:
                return "debug";
            default:
                return "unsupported type";
        }
    }
}

/*
 * Holds one shared Volley RequestQueue and ImageLoader, created on the first getInstance call and
 * returned on every later call. The queue uses HurlStack over a disk cache in a "volley" folder
 * under the app cache directory, runs 8 network threads and is started at once. The ImageLoader
 * sends its requests through the same queue and keeps bitmaps in a memory cache sized from the
 * device memory class.
 */
package com.evlazo.android.fokusonlibrary.access.http;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.evlazo.android.fokusonlibrary.util.BitmapLruCache;

import java.io.File;

/** A singleton to persist the queue and image loader across the app. */
public class VolleyQueueSingleton {
    private static final String DEFAULT_CACHE_DIR = "volley";
    
    private static VolleyQueueSingleton sInstance = null;
    
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    
    public static VolleyQueueSingleton getInstance(Context context) {
        // Only the first call's context is used; later calls return the existing instance and
        // ignore their argument.
        if (sInstance == null) {
            sInstance = new VolleyQueueSingleton(context);
        }
        return sInstance;
    }
    
    private VolleyQueueSingleton(Context context) {
        // The application context is used so the long-lived queue holds no reference to a caller's
        // Activity.
        mRequestQueue = createRequestQueue(context.getApplicationContext());
        
        // Create the image loader with a memory cache sized to an eighth of the app's memory class
        final int MAX_IMAGE_CACHE_ENTRIES = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024 / 8;
        mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache(MAX_IMAGE_CACHE_ENTRIES));
    }
    
    public <T> Request<T> add(Request<T> request) {
        return mRequestQueue.add(request);
    }
    
    private RequestQueue createRequestQueue(Context context) {
        // Disk cache location: a "volley" subfolder of the app cache directory.
        final File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);
        
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            String userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        HttpStack stack = new HurlStack();
        
        BasicNetwork network = new BasicNetwork(stack);
        
        // The last argument sets the network thread pool to 8, so up to 8 requests run at the same
        // time.
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network, 8);
        // Starting dispatches right away; added requests would otherwise sit queued.
        queue.start();
        
        return queue;
    }
    
    public RequestQueue getRequestQueue() {
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }
    
    /**
     * Returns the ImageLoader backed by the shared request queue and a bitmap memory cache.
     *
     * @return the image loader
     */
    public ImageLoader getImageLoader() {
        if (mImageLoader != null) {
            return mImageLoader;
        } else {
            throw new IllegalStateException("ImageLoader not initialized");
        }
    }
}

/*
 * A Volley request that sends an optional string body, with extra headers, and turns the JSON
 * reply into an instance of a caller-given class with Gson. The URL comes from an HttpBaseRequest
 * descriptor plus the params map. When the descriptor URL contains "auth", the request also gets a
 * Basic Authorization header built from a User. Parsed objects that are HttpBaseResponse, or
 * arrays of them, get the reply headers attached. The result then goes to the SuccessListener
 * together with the original descriptor. Headers, body and content type must be set before Volley
 * reads them on dispatch. Caching is off and the first timeout is 20 seconds.
 */
package com.evlazo.android.fokusonlibrary.access.http;

import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.evlazo.android.fokusonlibrary.access.model.HttpBaseRequest;
import com.evlazo.android.fokusonlibrary.access.model.HttpBaseResponse;
import com.evlazo.android.fokusonlibrary.model.User;
import com.evlazo.android.fokusonlibrary.service.Logger;
import com.evlazo.android.fokusonlibrary.util.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * T is the type Gson builds from the reply; V is the descriptor type, kept so deliverResponse can
 * hand it back unchanged.
 */
public class GsonRequest<T, V extends HttpBaseRequest> extends Request<T> {
	private static final String TAG = GsonRequest.class.getSimpleName();
    private static final String PROTOCOL_CHARSET = "utf-8";

    private Gson mGson;

    private V mHttpRequest;

    private final Class<T> mClass;
    private final SuccessListener<T, V> mListener;
    private final Response.ErrorListener mErrorListener;

    /**
     * Caller headers collect here, and getHeaders writes Accept and Authorization into this same
     * map, so those two keys always override anything added through addHeader.
     */
    private Map<String, String> mHeaders = new HashMap<String, String>();
    private String mAuthHeader;
    private String mRequestBody;
    private String mBodyContentType;

    private Map<String,String> mParams;

    /**
     * Returns an empty map instead of null when no params were given.
     */
    protected Map<String, String> getParams() {
        return (mParams != null) ? mParams : new HashMap<String, String>();
    }


    /**
     * Make a request and parse the response.
     *
     * @param method
     * 		the request method (GET, PUT, POST, DELETE)
     * @param httpRequest
     * 		the request description, handed back to the listener
     * @param classz The
     *          class to parse the response into.
     * @param listener
     * 		gets called after the request is performed
     * @param errorListener
     * 		gets called if the request fails
     */
    public GsonRequest(int method, 
    				   V httpRequest, 
    		           Class<T> classz, 
    		           final SuccessListener<T, V> listener,
    		           Response.ErrorListener errorListener, 
    		           Map<String, String> params, 
    		           User user) {
        // The URL is computed once here from the descriptor, method and params; the same call is
        // repeated for the log line below.
        super(method, NetworkUtils.buildUrl(httpRequest.getUrl(), method, params), errorListener);

        mClass = classz;
        mListener = listener;
        mErrorListener = errorListener;
        mGson = new Gson();
        mHttpRequest = httpRequest;
        
        // The auth header is only built when the descriptor URL contains the substring "auth": for
        // example, a URL ending in "/auth/login" gets one, while any other URL gets none even if a
        // user is supplied.
        if(httpRequest.getUrl().contains("auth")) {
        	mAuthHeader = generateAuthHeader(user);
        }
        
        this.setRetryPolicy(getDefaultRetryPolicy());
        
        mParams = params;
        
        Logger.d(TAG, "Url: " + NetworkUtils.buildUrl(httpRequest.getUrl(), method, params));
        
        // Responses are never stored in or served from the disk cache, even though
        // parseNetworkResponse still computes cache headers.
        this.setShouldCache(false);
    }

    /**
     * Same setup as the constructor above; CustomErrorListener is passed to super and stored as
     * mErrorListener, so it must be a Response.ErrorListener.
     */
    public GsonRequest(int method, 
 		   			   V httpRequest, 
 		   			   Class<T> classz, 
 		   			   final SuccessListener<T, V> listener,
 		   			   CustomErrorListener<?> errorListener, 
 		   			   Map<String, String> params, 
 		   			   User user) {
     super(method, NetworkUtils.buildUrl(httpRequest.getUrl(), method, params), errorListener);

     mClass = classz;
     mListener = listener;
     mErrorListener = errorListener;
     mGson = new Gson();
     mHttpRequest = httpRequest;
     
     if(httpRequest.getUrl().contains("auth")) {
     	mAuthHeader = generateAuthHeader(user);
     }
     
     this.setRetryPolicy(getDefaultRetryPolicy());
     
     mParams = params;
     
     Logger.d(TAG, "Url: " + NetworkUtils.buildUrl(httpRequest.getUrl(), method, params));
     
     this.setShouldCache(false);
 }
    
    /**
     * Returns null for a null user or an encoding failure, and getHeaders then adds no
     * Authorization header. Otherwise device id 7 with access key "k" gives "7:k"; an empty or
     * null key, or device id 0, falls back to username:password. The pair is then Base64-encoded.
     */
    private String generateAuthHeader(User user) {
		String authHeaderText = null;
		
		if (user == null) {
			Log.e(TAG, "User is null when generating auth header!");
			return null;
		}
		try {
			if (user.getAccessKey() != null && !user.getAccessKey().equals("") && user.getDeviceId() != 0) {
				authHeaderText = user.getDeviceId() + ":" + user.getAccessKey();
			}
			else {
				authHeaderText = user.getUsername() + ":" + user.getPassword();
			}
			// NO_WRAP keeps the encoded value on one line so it stays a single header value.
			authHeaderText = Base64.encodeToString(authHeaderText.getBytes(PROTOCOL_CHARSET), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException", e);
			return null;
		}
		
		return authHeaderText;
	}
    
    public void addHeader(String key, String header) {
    	mHeaders.put(key, header);
	}
    
    /**
     * Stored as a string and turned into UTF-8 bytes only when getBody runs; null means the
     * request has no body.
     */
    public void addBody(String body) {
    	mRequestBody = body;
    }
    
    private DefaultRetryPolicy getDefaultRetryPolicy() {
		// 20000 ms initial timeout, with Volley's default retry count and backoff multiplier.
		return new DefaultRetryPolicy(
		        20000,
		        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
		        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
	}

    @Override
    public Map<String, String> getHeaders() {
    	if (mAuthHeader != null)
    		mHeaders.put("Authorization", "Basic " + mAuthHeader);
    	mHeaders.put("Accept", "application/json");
    	
    	return mHeaders;
    }
    
    public void setBodyContentType(String type) {
		mBodyContentType = type;
	}
    
    @Override
    public String getBodyContentType() {
		// Falls back to Volley's default content type when none was set.
		return mBodyContentType == null ? super.getBodyContentType() : mBodyContentType;
	}
    
    @Override
    public byte[] getBody() {
        try {
            return mRequestBody == null ? null : mRequestBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                    mRequestBody, PROTOCOL_CHARSET);
            return null;
        }
    }

    @Override
    protected void deliverResponse(T response) {
    	// The descriptor is passed back so one listener can tell which request the result belongs
    	// to.
    	mListener.onResponse(response, mHttpRequest);
    }

    @Override
    public void deliverError(VolleyError error) {
    	mErrorListener.onErrorResponse(error);
    }
    
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
    	// Only logs which error class arrived; the error is returned unchanged and reaches
    	// deliverError.
    	if(volleyError instanceof AuthFailureError) {
    		Log.e(TAG, "AuthFailureError");
    	}
    	else if(volleyError instanceof NetworkError) {
    		Log.e(TAG, "NetworkError");
    	}
    	else if(volleyError instanceof ParseError) {
    		Log.e(TAG, "ParseError");
    	}
    	else if(volleyError instanceof ServerError) {
    		Log.e(TAG, "ServerError");
    	}
    	else if(volleyError instanceof TimeoutError) {
    		Log.e(TAG, "TimeoutError");
    	}
    	else {
    		Log.e(TAG, "UnknownError");
    	}
    	return volleyError;
	}

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
    	
        try {
        	// The body is always decoded as UTF-8, whatever charset the Content-Type header names.
        	String json = new String(response.data, "UTF-8");
        	// An empty body becomes "{}", so Gson builds an object with default field values
        	// instead of returning null.
        	json = (json.equalsIgnoreCase("")) ? "{}" : json;
        	Logger.d(TAG, "Json from response: " + json);
            Object returnObject = mGson.fromJson(json, mClass);
            
            // Assign headers to response object
            if(returnObject instanceof HttpBaseResponse) {
            	((HttpBaseResponse) returnObject).setHeaders(response.headers);
            }
            else if(returnObject instanceof HttpBaseResponse[]) {
            	// Every element of the array gets the same header map.
            	HttpBaseResponse[] array = (HttpBaseResponse[]) returnObject;
            	
	            for(HttpBaseResponse iterObject : array) {
	            	iterObject.setHeaders(response.headers);
	            }
            }
            // The cast is unchecked, but Gson built returnObject from mClass, so it is a T.
            return Response.success((T) returnObject, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            // Malformed JSON, like a decoding failure, becomes a ParseError that reaches the error
            // listener.
            return Response.error(new ParseError(e));
        }
    }
    
    /**
     * X is the parsed result and Y the request descriptor handed back with it.
     */
    public interface SuccessListener<X, Y> {
        public void onResponse(X response, Y request);
    }

}

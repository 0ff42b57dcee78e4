package com.lannebex.vdc;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * Utilities related to HURL connections.
 */
class NetworkUtils {
    public static final String TAG = NetworkUtils.class.getSimpleName();
    /**
     * Content-type strings that callers pass as the contentType argument of doGetRequest and
     * doPostRequest.
     */
    static final String CONTENT_WWW_FORM = "application/x-www-form-urlencoded";
    static final String CONTENT_JSON = "application/json";
    static final String CONTENT_XML = "application/xml;charset=UTF-8";

    /**
     * Negative codes sit outside the HTTP status range, so a caller can tell a local failure from
     * any server reply by the sign alone.
     */
    static final int RESPONSE_INTERNAL_ERROR = -2;
    static final int RESPONSE_PARSER_ERROR = -1;
    static final int RESPONSE_SUCCESS = 200;

    /**
     * Prefixed to any URL that containsProtocol rejects, so a bare "host/path" is parsed as HTTPS.
     */
    static final String DEFAULT_PROTOCOL = "https://";

    /**
     * Next number to put in a transaction mark. Zero means it has not yet been loaded from the
     * store file in this process. Within this class it changes only inside the synchronized
     * generator.
     */
    static long transactionCount = 0;
    private static final String REQUEST_METHOD_GET = "GET";
    private static final String REQUEST_METHOD_POST = "POST";

    /**
     * Builds a Base64 (no line wrap) JSON object holding the counter, a random UUID and the
     * current time in milliseconds, and saves the counter before advancing it. Example: the file
     * holds "5" and the counter is 0, so it loads 5 and bumps it to 6; the mark uses 6, "6" is
     * written back, and the counter ends at 7. The next call skips the file and uses 7. Any
     * exception, such as an unparsable stored value, is logged and makes the result null.
     */
    private static synchronized String generateTransactionMark(){
        String transactionMark = null;

        try {
            StoreFile storeFile = new StoreFile(MonitorAgent.storeFilePath);
            // The file is read only while the counter is 0. If the read does not succeed, the
            // count starts from 0 and is written out below.
            if(0 == transactionCount){
                //Load from file
                StringBuilder strCount = new StringBuilder("");
                StoreFile.StoreFileErrorCode ret = storeFile.readField("transactionCount", strCount);
                if(StoreFile.StoreFileErrorCode.Success == ret) {
                    transactionCount = Long.parseLong(strCount.toString());
                    transactionCount++;
                }
            }

            JSONObject params = new JSONObject();
            params.put("count", transactionCount);
            params.put("uuid", UUID.randomUUID());
            params.put("time", System.currentTimeMillis());
            transactionMark = Base64.encodeToString(params.toString().getBytes(), Base64.NO_WRAP);
            storeFile.writeField("transactionCount", Long.toString(transactionCount));
            transactionCount++;
        } catch(Exception e){
            Log.e(TAG, "Error in generating mark", e);
        }
        return transactionMark;
    }

    /**
     * Outcome of a request. The code stays RESPONSE_INTERNAL_ERROR when an exception is thrown
     * before a status is read. responseString stays null for any status other than 200.
     */
    static class Response {
        int code = RESPONSE_INTERNAL_ERROR;
        String responseString = null;
        Exception e = null;
    }

    /**
     * Only the connect timeout is set from httpRequestTimeout. Every failure is caught and logged
     * by type, and its exception is stored in the Response, so the method always returns a
     * non-null Response.
     */
    static Response doGetRequest(String url, int httpRequestTimeout, String contentType ) {
        Response response = new Response();
        InputStream inputStream = null;
        BufferedReader bufferReader = null;
        try {
            URL myUrl = new URL(url);
            HttpURLConnection httpURLConnection;
            if("https".equals(myUrl.getProtocol())){
                httpURLConnection = (HttpsURLConnection)myUrl.openConnection();
            } else {
                httpURLConnection = (HttpURLConnection)myUrl.openConnection();
            }
            httpURLConnection.setConnectTimeout(httpRequestTimeout);
            httpURLConnection.setRequestMethod(REQUEST_METHOD_GET);

            // An empty or null contentType sends no Content-Type header at all.
            if(!TextUtils.isEmpty(contentType)) {
                httpURLConnection.setRequestProperty("Content-Type", contentType);
            }
            httpURLConnection.setRequestProperty("Transaction-Id", generateTransactionMark());
            httpURLConnection.setDoInput(true);

            httpURLConnection.connect();
            response.code = httpURLConnection.getResponseCode();

            //Get Response
            if(RESPONSE_SUCCESS == response.code) {
                inputStream = httpURLConnection.getInputStream();
                bufferReader = new BufferedReader(new InputStreamReader(inputStream));
                response.responseString = readResponse(bufferReader);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Error while HTTP(S) GET request (IllegalArgumentException) [" + e.getMessage() + "]", e);
            response.e = e;
        } catch (MalformedURLException e) {
            Log.e(TAG, "Error while HTTP(S) GET request (MalformedURLException) [" + e.getMessage() + "]", e);
            response.e = e;
        } catch (IOException e) {
            Log.e(TAG, "Error while HTTP(S) GET request (IOException) [" + e.getMessage() + "]", e);
            response.e = e;
        } catch (Exception e) {
            Log.e(TAG, "Error while HTTP(S) GET request (other) [" + e.getMessage() + "]", e);
            response.e = e;
        } finally {
            // The reader wraps inputStream, so both are closed here. Each close has its own try so
            // one failure does not skip the other.
            if(null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Can't close inputStream", e);
                }
            }
            if(null != bufferReader) {
                try {
                    bufferReader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Can't close bufferReader", e);
                }
            }
        }
        return response;
    }

    /**
     * Sends each payload entry as a request header rather than as a body, and no body is written.
     * Values are read as strings and empty ones are skipped. An entry named Transaction-Id is
     * replaced by the generated mark, because that header is set after the loop.
     */
    static Response doPostInHeaderRequest(String url, JSONObject requestPayload, int httpRequestTimeout) {
        Response response = new Response();
        InputStream inputStream = null;
        BufferedReader bufferReader = null;
        try {
            URL myUrl = new URL(url);

            HttpURLConnection httpURLConnection;
            if("https".equals(myUrl.getProtocol())){
                httpURLConnection = (HttpsURLConnection)myUrl.openConnection();
            } else {
                httpURLConnection = (HttpURLConnection)myUrl.openConnection();
            }

            httpURLConnection.setConnectTimeout(httpRequestTimeout);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod(REQUEST_METHOD_POST);
            // set header value
            Iterator<String> keyIt = requestPayload.keys();
            while (keyIt.hasNext()) {
                String key = keyIt.next();
                String value = requestPayload.getString(key);
                if (value != null && !value.isEmpty()) {
                    httpURLConnection.setRequestProperty(key, value);
                }
            }
            httpURLConnection.setRequestProperty("Transaction-Id", generateTransactionMark());

            //Get Response
            response.code = httpURLConnection.getResponseCode();
            if(RESPONSE_SUCCESS == response.code) {
                inputStream = httpURLConnection.getInputStream();
                bufferReader = new BufferedReader(new InputStreamReader(inputStream));
                response.responseString = readResponse(bufferReader);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Error while HTTP(S) post-header request (IllegalArgumentException) [" + e.getMessage() + "]", e);
            response.e = e;
        } catch (MalformedURLException e) {
            Log.e(TAG, "Error while HTTP(S) post-header request (MalformedURLException) [" + e.getMessage() + "]", e);
            response.e = e;
        } catch (IOException e) {
            Log.e(TAG, "Error while HTTP(S) post-header request (IOException) [" + e.getMessage() + "]", e);
            response.e = e;
        } catch (Exception e) {
            Log.e(TAG, "Error while HTTP(S) post-header request (other) [" + e.getMessage() + "]", e);
            response.e = e;
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Can't close inputStream", e);
                }
            }
            if (null != bufferReader) {
                try {
                    bufferReader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Can't close bufferReader", e);
                }
            }
        }
        return response;
    }

    /**
     * Writes requestPayload as the UTF-8 body. The headers must all be set before getOutputStream,
     * because the connection is opened once the output stream is requested. A null payload makes
     * write throw, which ends up in the catch-all branch with code -2.
     */
    static Response doPostRequest(String url, int httpRequestTimeout, String requestPayload, String contentType) {
        Response response = new Response();
        OutputStream outputStream = null;
        InputStream inputStream = null;
        BufferedReader bufferReader = null;
        BufferedWriter bufferWriter = null;
        try {
            URL myUrl = new URL(url);

            HttpURLConnection httpURLConnection;
            if ("https".equals(myUrl.getProtocol())) {
                httpURLConnection = (HttpsURLConnection) myUrl.openConnection();
            } else {
                httpURLConnection = (HttpURLConnection) myUrl.openConnection();
            }

            httpURLConnection.setConnectTimeout(httpRequestTimeout);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setRequestMethod(REQUEST_METHOD_POST);

            if (!TextUtils.isEmpty(contentType)) {
                httpURLConnection.setRequestProperty("Content-Type", contentType);
            }
            httpURLConnection.setRequestProperty("Transaction-Id", generateTransactionMark());

            outputStream = httpURLConnection.getOutputStream();
            bufferWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            bufferWriter.write(requestPayload);
            bufferWriter.flush();
            // Closing the writer ends the request body so the server can answer. The closes in the
            // finally block then act on already-closed streams.
            bufferWriter.close();

            // The connection is already open from getOutputStream, so this call finds it
            // connected.
            httpURLConnection.connect();

            //Get Response
            response.code = httpURLConnection.getResponseCode();
            if(RESPONSE_SUCCESS == response.code) {
                inputStream = httpURLConnection.getInputStream();
                bufferReader = new BufferedReader(new InputStreamReader(inputStream));
                response.responseString = readResponse(bufferReader);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Error while HTTP(S) post request (IllegalArgumentException) [" + e.getMessage() + "]", e);
            response.e = e;
        } catch (MalformedURLException e) {
            Log.e(TAG, "Error while HTTP(S) post request (MalformedURLException) [" + e.getMessage() + "]", e);
            response.e = e;
        } catch (IOException e) {
            Log.e(TAG, "Error while HTTP(S) post request (IOException)[" + e.getMessage() + "]", e);
            response.e = e;
        } catch (Exception e) {
            Log.e(TAG, "Error while HTTP(S) post request (other) [" + e.getMessage() + "]", e);
            response.e = e;
        } finally {
            //Close all streams
            if(null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Can't close outputStream", e);
                }
            }
            if (null != bufferWriter) {
                try {
                    bufferWriter.close();
                } catch (IOException e) {
                    Log.e(TAG, "Can't close bufferWriter", e);
                }
            }
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Can't close inputStream", e);
                }
            }
            if (null != bufferReader) {
                try {
                    bufferReader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Can't close bufferReader", e);
                }
            }
        }
        return response;
    }

    /**
     * Read response from buffer.
     * @param buffer buffer to read from.
     * @return Server response string.
     * @throws IOException  If an error occurs.
     */
    static String readResponse(final BufferedReader buffer) throws IOException{
        // Each line gets a '\n' appended, so the result always ends with a newline unless the body
        // is empty. Windows "\r\n" endings come out as plain '\n'. An empty body gives "".
        StringBuilder response = new StringBuilder();
        String line;
        while((line = buffer.readLine())!=null) {
            response.append(line).append('\n');
        }
        return response.toString();
    }

    static boolean isValidUrl(String url) {
        // A URL is valid when it yields a non-empty result. convertUrlToIp is called twice here,
        // so the host is looked up twice.
        return (null != convertUrlToIp(url)) && !"".equals(convertUrlToIp(url));
    }

    static String convertUrlToIp(String url) {
        if(TextUtils.isEmpty(url))
            return url;
        if(!containsProtocol(url))
            url = DEFAULT_PROTOCOL + url;
        String origin = url;
        String ip;
        try {
            URL newUrl = new URL(url);
            ip = getIp(newUrl.getHost());
            if(null == ip)
                return null;
            // getIp returns the host unchanged when lookup fails, so the URL then keeps its host.
            // String.replace swaps every occurrence of the host text in the URL, not just the
            // first one.
            if(!ip.equals(newUrl.getHost()))
                origin = url.replace(newUrl.getHost(), ip);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Can't retrieve ip from url " + url);
            origin = null;
        }
        return origin;
    }

    /**
     * Formats the looked-up address bytes as dot-separated decimals. The "& 0xFF" turns a signed
     * byte such as -64 back into 192. The number of parts depends on the address length that comes
     * back. Any exception returns the input domain unchanged.
     */
    static String getIp(String domain){
        try {
            InetAddress address = Inet4Address.getByName(domain);
            Log.i("can name", address.getCanonicalHostName());
            Log.i("host name", address.getHostName());
            Log.i("host addr", address.getHostAddress());
            byte[] ip = address.getAddress();
            String ipStr = "";
            for (int i = 0; i < ip.length; i++) {
                ipStr += Integer.toString(ip[i] & 0xFF);
                if (i + 1 < ip.length)
                    ipStr += ".";
            }
            return ipStr;
        } catch (Exception e) {
            return domain;
        }
    }

    static String getProtocol(String url) {
        try {
            URL newUrl = new URL(url);
            return newUrl.getProtocol();
        } catch (Exception e) {
            Log.e(TAG, "Can't retrieve protocol from url " + url);
            return null;
        }
    }

    static boolean containsProtocol(String url) {
        if (TextUtils.isEmpty(url))
            return false;
        int index = url.indexOf("://");
        // Requires at least one character before "://", so "://host" counts as having no protocol
        // and gets the default prefix added again.
        return index > 0;
    }

    static boolean sameAddress(String url1, String curAddr, String url2, String newAddr) {
        if (!containsProtocol(url1))
            url1 = DEFAULT_PROTOCOL + url1;
        if (!containsProtocol(url2))
            url2 = DEFAULT_PROTOCOL + url2;
        if (!containsProtocol(curAddr))
            curAddr = DEFAULT_PROTOCOL + curAddr;
        if (!containsProtocol(newAddr))
            newAddr = DEFAULT_PROTOCOL + newAddr;
        if (curAddr.equals(newAddr)) {
            // curAddr and newAddr can be treat as a domain
            return true;
        }
        if (url1.equals(url2)) {
            // the two url is same
            return true;
        }
        boolean isSame = false;
        // The lookup takes host[:port], so each URL hands on only its authority.
        ArrayList<String> ips1 = getDnsLoadBalancingIps(Uri.parse(url1).getEncodedAuthority());
        ArrayList<String> ips2 = getDnsLoadBalancingIps(Uri.parse(url2).getEncodedAuthority());
        for(String ip1:ips1) {
            for(String ip2:ips2) {
                if(ip1.equals(ip2)) {
                    isSame = true;
                    // The break leaves only the inner loop. The outer loop keeps going, but isSame
                    // cannot revert to false.
                    break;
                }
            }
        }
        return isSame;
    }

    /**
     * Resolves every address behind a host[:port] and formats each one as dotted decimal with the
     * port re-appended. Example: "host:443" splits at the first ':' into "host" and ":443", which
     * already includes the colon. A null argument or a failed lookup is logged and leaves the
     * array empty, so the result is an empty list rather than an exception.
     */
    static ArrayList<String> getDnsLoadBalancingIps(String server) {
        ArrayList<String> dnsIps = new ArrayList<>();
        InetAddress[] addresses = {};
        String port = "";
        try {
            if (server.contains(":")) {
                port = server.substring(server.indexOf(":"), server.length());
                server = server.substring(0, server.indexOf(":"));
            }
            addresses = Inet4Address.getAllByName(server);
        } catch (Exception e) {
            Log.e(TAG, "IP address lookup error", e);
        }

        for (InetAddress address : addresses) {
            byte[] ip = address.getAddress();
            String ipStr = "";
            for (int i = 0; i < ip.length; i++) {
                ipStr += Integer.toString(ip[i] & 0xFF);
                if (i + 1 < ip.length)
                    ipStr += ".";
            }
            if (!TextUtils.isEmpty(port))
                ipStr += port;
            dnsIps.add(ipStr);
        }
        return dnsIps;
    }

    /**
     * Returns a fresh client with default settings on every call. No instance is kept or shared
     * here.
     */
    static OkHttpClient getDefaultOkHttpClient() {
        return new OkHttpClient();
    }
}

/*
 * Runs each HTTP GET on a new thread and posts its result to the main thread, where the listeners
 * run unless cancel was called first. fetch does the work for requestAd, send and download: a
 * status other than 200 gives an Integer error, a folder saves the body as a file, and otherwise
 * the body and headers come back as a Response. An IOException is passed to the error listener.
 * The cancelled flag is the only state shared between threads, and one client can run several
 * fetches.
 */
package com.dorvero.android.ads.network;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One fetch from the network on a thread of its own. Its result reaches the listeners on the main
 * thread: onSuccess gets a {@link Response} or the downloaded File, onError the IOException or,
 * for an answer other than 200, its HTTP status as an Integer.
 */
public class AdNetworkClient {

    /**
     * The limit applies to connecting and to each read separately, so a slow download can take
     * longer than 20 seconds in all.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 20000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The flag is written by the caller's thread and read on the main thread when a result is
     * delivered; it is volatile so that read sees the change. It stops delivery only, not the
     * network work already under way.
     */
    private volatile boolean cancelled;

    public interface SuccessListener {
        void onSuccess(Object response);
    }

    public interface ErrorListener {
        void onError(Object error);
    }

    /** An ad server's answer; header names match whatever their case. */
    public static class Response {
        public final String body;
        /**
         * Header names are compared without regard to case, so a lower-case header from the server
         * still matches the constants in Constants.
         */
        public final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        Response(String body, Map<String, List<String>> headerFields) {
            this.body = body;
            for (Map.Entry<String, List<String>> header : headerFields.entrySet()) {
                // HttpURLConnection reports the status line under a null key, which is skipped;
                // only the first value of a repeated header is kept.
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
        }
    }

    /** The ad server's base URL, the string resource vmax_ad_server_url. */
    public static String getServerUrl() {
        Context context = VmaxAdView.sContext;
        // The resource is looked up by name in the host app's package at run time, so
        // VmaxAdView.sContext must be set and the app must define vmax_ad_server_url; without it
        // getString throws Resources.NotFoundException.
        return context.getString(context.getResources().getIdentifier(Constants.SERVER_URL_RESOURCE, "string", context.getPackageName()));
    }

    public static String encode(String value) {
        try {
            // null becomes an empty parameter rather than the text null. UTF-8 is a charset every
            // Java platform supports, so the catch only turns the checked exception into an
            // unchecked one.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void requestAd(String url, int timeoutMillis, SuccessListener successListener, ErrorListener errorListener) {
        fetch(url, timeoutMillis, null, successListener, errorListener);
    }

    /** Tells the ad server of a click on the ad, with the device's advertising id. */
    public void trackClick(String advertisingId, String source) {
        send(getServerUrl() + "click?advid=" + encode(advertisingId) + "&url=" + encode(source));
    }

    /** Sends a request whose answer nobody waits for. */
    public void send(String url) {
        fetch(url, DEFAULT_TIMEOUT_MILLIS, null, null, null);
    }

    /** Saves the picture into the public Pictures folder. */
    public void downloadPicture(SuccessListener successListener, ErrorListener errorListener, String url) {
        download(url, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), successListener, errorListener);
    }

    /** Saves the file at url into folder, under its own name. */
    public void download(String url, File folder, SuccessListener successListener, ErrorListener errorListener) {
        fetch(url, DEFAULT_TIMEOUT_MILLIS, folder, successListener, errorListener);
    }

    /** The listeners hear nothing more of this client. */
    public void cancel() {
        cancelled = true;
    }

    private void fetch(final String url, final int timeoutMillis, final File folder,
                       final SuccessListener successListener, final ErrorListener errorListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object result;
                boolean success = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(timeoutMillis);
                    connection.setReadTimeout(timeoutMillis);
                    // getResponseCode makes the request. A non-200 status becomes the result with
                    // success still false, so it goes to the error listener as an Integer.
                    int status = connection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        result = status;
                    } else if (folder != null) {
                        folder.mkdirs();
                        // The file is named after the URL's last path segment, so a URL ending in
                        // /img/b.png saves b.png, and an existing file with that name is
                        // overwritten.
                        File file = new File(folder, Uri.parse(url).getLastPathSegment());
                        copy(connection.getInputStream(), new FileOutputStream(file));
                        result = file;
                        success = true;
                    } else {
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        copy(connection.getInputStream(), body);
                        // The body is decoded as UTF-8 whatever charset the server declares.
                        result = new Response(body.toString("UTF-8"), connection.getHeaderFields());
                        success = true;
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    Log.i("vmax", "request failed: " + url + " " + e);
                    result = e;
                }
                // Every outcome, including failure, ends in exactly one delivery, made from the
                // fetch thread.
                deliver(success, result, successListener, errorListener);
            }
        }).start();
    }

    private void deliver(final boolean success, final Object result,
                         final SuccessListener successListener, final ErrorListener errorListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread just before the listeners would run, so cancel
                // suppresses any result not yet delivered; send passes no listeners, so its result
                // is simply dropped.
                if (cancelled) {
                    return;
                }
                if (success && successListener != null) {
                    successListener.onSuccess(result);
                } else if (!success && errorListener != null) {
                    errorListener.onError(result);
                }
            }
        });
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Both streams are closed here after a full copy, so callers do not close them.
        in.close();
        out.close();
    }
}

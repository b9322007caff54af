/*
 * Keeps one process-wide instance that gives the server's base URL from the stored preference and
 * builds Volley image loaders. All loaders share one request queue and one in-memory bitmap cache,
 * both created on the first loader request. Each image request sends a bearer Authorization header
 * taken from UserManager. Its result goes first to ImageLoader's own bookkeeping and then to the
 * caller's optional listeners.
 */
package com.tellelin.android.network.rest;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.settings.PreferencesManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the server's URL and the image loaders that fetch the server's images with the user's
 * access token.
 */
public class RestClientManager {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static RestClientManager instance;

    private Context context;
    private RequestQueue requestQueue;
    private ImageLoader.ImageCache imageCache;
    private ImageLoader imageLoaderWithTimeout;

    private RestClientManager() {
    }

    public static RestClientManager getInstance(Context context) {
        if (instance == null) {
            instance = new RestClientManager();
            // The application context is kept so the singleton holds no Activity. Contexts passed
            // to later calls are ignored once the instance exists.
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * @return the stored server address with its scheme ("https://" when none was typed) and
     * without a trailing slash
     */
    public String getServerURL() {
        String server = PreferencesManager.getInstance(context).getServer().trim();
        if (!server.contains("://")) {
            server = "https://" + server;
        }
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server;
    }

    /**
     * @return an image loader whose requests give up after {@link Csts#SERVER_TIMEOUT} seconds
     */
    public ImageLoader getImageLoaderWithTimeout() {
        if (imageLoaderWithTimeout == null) {
            // Seconds are turned into milliseconds (a value of 10 gives 10000 ms), with zero
            // retries and a backoff of 1, so a slow image fails after a single try. This loader is
            // built once and reused.
            imageLoaderWithTimeout = newImageLoader(
                    new DefaultRetryPolicy(Csts.SERVER_TIMEOUT * 1000, 0, 1f), null, null);
        }
        return imageLoaderWithTimeout;
    }

    /**
     * @return an image loader with Volley's default retry policy that also hands each loaded image,
     * or each failure, to the given listeners
     */
    public ImageLoader getImageLoader(Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
        // A new ImageLoader is built on each call so the given listeners stay bound to it, yet it
        // shares the queue and cache with every other loader.
        return newImageLoader(new DefaultRetryPolicy(), listener, errorListener);
    }

    private ImageLoader newImageLoader(final DefaultRetryPolicy retryPolicy,
                                       final Response.Listener<Bitmap> listener,
                                       final Response.ErrorListener errorListener) {
        // Queue and cache are created together, so imageCache is set whenever requestQueue is.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
            imageCache = new ImageLoader.ImageCache() {
                // LruCache counts one per entry by default, so this holds at most 20 bitmaps keyed
                // by ImageLoader's cache key and drops the least recently used.
                private final LruCache<String, Bitmap> cache = new LruCache<>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            };
        }
        return new ImageLoader(requestQueue, imageCache) {
            @Override
            protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
                                                       ImageView.ScaleType scaleType, final String cacheKey) {
                // Replaces ImageLoader's own request so the retry policy, the header and the extra
                // listeners can be added. RGB_565 takes 2 bytes a pixel with no alpha, so a
                // 640x480 image uses 614400 bytes.
                Request<Bitmap> request = new ImageRequest(requestUrl, new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        // Caches the bitmap and delivers it to the loader's waiting requests for
                        // this key; the caller's listener then gets it too.
                        onGetImageSuccess(cacheKey, response);
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                }, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Fails the loader's waiting requests for this key before the caller's
                        // error listener hears of it.
                        onGetImageError(cacheKey, error);
                        if (errorListener != null) {
                            errorListener.onErrorResponse(error);
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        // The token is read each time Volley asks for headers, so a token renewed
                        // after the loader was built is still sent.
                        headers.put("Authorization", "Bearer " + UserManager.getInstance(context).getBearerAuthString());
                        return headers;
                    }
                };
                // Swaps the request's own retry policy for the one this loader was built with.
                request.setRetryPolicy(retryPolicy);
                return request;
            }
        };
    }
}

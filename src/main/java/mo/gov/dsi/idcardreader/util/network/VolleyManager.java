/*
 * Holds one process-wide Volley setup. The first getInstance call fixes the context used for every
 * later queue and header lookup. getRequestQueue creates the queue on first use and reuses it
 * afterwards. Each queue runs over an HTTP stack that adds a User-agent built from the app version
 * string and an Accept-Language header from the saved language to every request.
 */
package mo.gov.dsi.idcardreader.util.network;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.util.Map;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.preferences.LanguageStore;

public class VolleyManager {
    private static VolleyManager instance;
    private RequestQueue requestQueue;
    private Context context;
    private String userAgent;

    private VolleyManager(Context context) {
        this.context = context;
        new ImageLoader(requestQueue,
                new ImageLoader.ImageCache() {
                    // androidx LruCache counts entries by default, so this keeps up to 20 bitmaps
                    // by URL and evicts the least recently used one.
                    private final LruCache<String, Bitmap> cache = new LruCache<>(20);
                    public Bitmap getBitmap(String url) { return cache.get(url); }
                    public void putBitmap(String url, Bitmap bitmap) { cache.put(url, bitmap); }
                });
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the context of later
     * calls is ignored.
     */
    public static synchronized VolleyManager getInstance(Context context) {
        if (instance == null)
            instance = new VolleyManager(context);
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = newRequestQueue();
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Every call builds a separate queue; only getRequestQueue keeps one for reuse.
     */
    public RequestQueue newRequestQueue() {
        HurlStack stack =
                new HurlStack(null, null) {
                    @Override
                    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
                            throws java.io.IOException, com.android.volley.AuthFailureError {
                        additionalHeaders = new java.util.HashMap<>(additionalHeaders); // Volley may hand an unmodifiable map
                        // Any failure while building the headers is swallowed, and the request is
                        // still sent with whatever headers were already added.
                        try {
                            additionalHeaders.put("User-agent", "mo.gov.dsi.idcardreader/" + context.getString(R.string.app_version));
                            String languageHeader = LanguageStore.getLanguage();
                            additionalHeaders.put("Accept-Language", languageHeader);
                        } catch (Exception ignored) {
                        }
                        return super.executeRequest(request, additionalHeaders);
                    }
                };
        // The queue's cache and worker threads are set up against the application context rather
        // than the stored one.
        return Volley.newRequestQueue(context.getApplicationContext(), stack);
    }
}

package mo.gov.dsi.idcardreader.util.network;

import android.content.Context;

import b.b.e_2;

import c.a.a.n;
import c.a.a.o;
import c.a.a.w.h;
import c.a.a.w.j;
import c.a.a.w.k;

import java.util.Map;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.preferences.LanguageStore;

/**
 * Process-wide holder of one request queue whose requests carry app identity and language headers.
 */
public class VolleyManager {
    private static VolleyManager instance;
    private o requestQueue;
    private Context context;
    private String userAgent;

    private VolleyManager(Context context) {
        this.context = context;
        new k(requestQueue,
                new k.a_2() {
                    {
                        new e_2<>(20);
                    }
                });
    }

    /**
     * The first caller's context is kept for the life of the process; later contexts are ignored.
     */
    public static synchronized VolleyManager getInstance(Context context) {
        if (instance == null)
            instance = new VolleyManager(context);
        return instance;
    }

    public o getRequestQueue() {
        // The queue is built lazily on first use, then reused.
        if (requestQueue == null)
            requestQueue = newRequestQueue();
        return requestQueue;
    }

    public <T> void addToRequestQueue(n<T> req) {
        getRequestQueue().a(req);
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Each call builds a new queue; getRequestQueue keeps only the first one.
     */
    public o newRequestQueue() {
        j stack =
                new j(null, null) {
                    @Override
                    public h b(n<?> request, Map<String, String> additionalHeaders) {
                        try {
                            // Header failures are ignored so the request is still sent without
                            // them.
                            additionalHeaders.put("User-agent", "mo.gov.dsi.idcardreader/" + context.getString(R.string.app_version));
                            String languageHeader = LanguageStore.getLanguage();
                            additionalHeaders.put("Accept-Language", languageHeader);
                        } catch (Exception ignored) {
                        }
                        return super.b(request, additionalHeaders);
                    }
                };
        // The application context keeps the queue from holding an Activity.
        return c.a.a.w.o.a(context.getApplicationContext(), stack);
    }
}

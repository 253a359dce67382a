/*
 * Sends POST requests and shares cookies across the process. Loading the class runs initCookies,
 * which turns off HTTP keep-alive and installs one CookieManager as the default CookieHandler, so
 * cookies from any HttpURLConnection response go back on later requests. fetchWebChallenge and
 * fetchPubKey each wrap a POST in an async job on the IO pool and hand back its promise.
 * postRequest and writePost perform the exchange and give the caller the open response stream.
 */
package mo.gov.dsi.idcardreader.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import mo.gov.dsi.idcardreader.AppContext;

public class WebFetcher {

    /**
     * Guarded by the WebFetcher class lock; once true, initCookies does nothing until resetCookies
     * clears it.
     */
    public static boolean cookiesInitialized = false;
    public static Codec codec;
    public static CookieManager cookieManager = new CookieManager();

    static {
        initCookies();
    }


    public static async.promise.Promise<String, Throwable, Void> fetchWebChallenge() {

        async.job.Job webChallengeJob = async.job.Jobs.create(new async.job.Completable.ResultSupplier<String>() {
            @Override
            public String get() {
                // readUtf8 reads the whole response as UTF-8 text and closes the stream.
                InputStream in = postRequest("https://contact-api.example/contactinfo_v2/getWebChallenge.do", "utf-8");

                return StreamUtils.readUtf8(in);
            }
        });

        webChallengeJob.runOn(AppContext.PoolType.IO);

        return ((async.job.Completable) webChallengeJob).result();

    }


    public static InputStream postRequest(String url, String message) {

        try {
            URLConnection connection = new URL(url).openConnection();

            // HttpsURLConnection extends HttpURLConnection, so both branches reach the same
            // writePost; a connection of neither type fails the cast with ClassCastException.
            if (connection instanceof HttpsURLConnection) {
                return writePost(message, (HttpsURLConnection) connection);
            } else {
                return writePost(message, (HttpURLConnection) connection);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Unchecked exceptions are rethrown as they are; checked ones such as IOException are
            // wrapped.
            if (e instanceof RuntimeException) throw (RuntimeException) e;

            throw new RuntimeException(e);
        }
    }


    private static InputStream writePost(String message, HttpURLConnection conn) throws IOException {
        conn.setReadTimeout(30 * 1000);
        conn.setConnectTimeout(10 * 1000);
        conn.setRequestMethod("POST");
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        // getOutputStream already opens the connection, so the connect call that follows has no
        // further effect; the body is sent as UTF-8.
        conn.getOutputStream().write(message.getBytes("utf-8"));
        conn.connect();
        // getInputStream throws IOException for HTTP error statuses; on success the caller owns
        // the stream and must close it.
        return conn.getInputStream();
    }

    public static async.promise.Promise<String, Throwable, Void> fetchPubKey() {
        async.job.Job pubKeyJob = async.job.Jobs.create(new async.job.Completable.ResultSupplier<String>() {
            @Override
            public String get() {
                InputStream in = postRequest("https://contact-api.example/contactinfo_v2/getPubKey.do", "utf-8");
                return StreamUtils.readUtf8(in);
            }
        });

        pubKeyJob.runOn(AppContext.PoolType.IO);

        return ((async.job.Completable) pubKeyJob).result();
    }


    public static void initCookies() {
        synchronized (WebFetcher.class) {

            if (!cookiesInitialized) {

                cookiesInitialized = true;
                // A system property, so the setting applies process-wide, not only to this class's
                // connections.
                System.setProperty("http.keepAlive", "false");

                // The default handler is process-wide, so any HttpURLConnection, such as those
                // CryptoNetwork opens, stores and sends cookies through this manager.
                CookieHandler.setDefault(cookieManager);
            }
        }
    }

    public static void resetCookies() {
        synchronized (WebFetcher.class) {
            // Clearing the flag first lets the nested initCookies install the new, empty manager,
            // dropping the cookies held by the old one; Java monitors are reentrant, so the nested
            // synchronized block does not deadlock.
            cookiesInitialized = false;
            cookieManager = new CookieManager();
            initCookies();
        }
    }

}
